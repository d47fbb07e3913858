/*
 * Decodes a DER-encoded beN token and reads the user UUID, the group IDs and a notary flag from
 * it. parseBenToken looks only at the first element of the outer sequence. Within it, UTF8 strings
 * that form a canonical UUID become the user ID, and 16-byte octet strings inside sets become
 * group IDs. The notary flag comes from a recursive search for a name/value pair. The experimental
 * variant walks the whole structure and appends every UUID it finds to a list supplied by the
 * caller.
 */
package com.norravio.fydlox.ben.authentication;

import com.norravio.fydlox.ben.authentication.dto.TokenParsingResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTF8String;

public class TokenParser {
	private static final String NOTARY_ATTRIBUTE_NAME = "xnpben";
	private static final String NOTARY_ATTRIBUTE_VALUE = "notar";

	public static TokenParsingResult parseBenToken(byte[] benToken) {
		TokenParsingResult result = new TokenParsingResult();
		/** Read bytearray containing DER DL sequence structures. **/
		ASN1Sequence asn1Sequence = ASN1Sequence.getInstance(benToken);
		// Bytes that do not parse as a sequence make getInstance throw, and a first element that
		// is not a sequence causes a ClassCastException.
		ASN1Sequence topLevelSequence = (ASN1Sequence) asn1Sequence.getObjectAt(0);

		/** Iterate on ASN1Encodables in one layer of sequence **/
		for (ASN1Encodable encodable : topLevelSequence) {
			if (encodable instanceof ASN1UTF8String utf8String) {
				String possibleUserUUID = utf8String.getString();
				if (isValidUuid(possibleUserUUID)) {
					// If several strings qualify, the last one in sequence order is kept.
					result.setUserUUID(possibleUserUUID);
				}
			} else if (encodable instanceof ASN1Set set) {
				List<String> groupIds = new ArrayList<>();
				for (ASN1Encodable encodableFromSet : set) {
					if (encodableFromSet instanceof ASN1Sequence nextSequence) {
						for (ASN1Encodable encodableToCheck : nextSequence) {
							if (encodableToCheck instanceof ASN1OctetString octetString) {
								byte[] octets = octetString.getOctets();
								uuidFromByteArray(octets).ifPresent(groupIds::add);
							}
						}
					}
				}
				// Each set replaces the group IDs from any earlier set, and a set with no usable
				// octet strings sets an empty array.
				result.setGroupIds(groupIds.toArray(new String[0]));
			}
		}
		// The search starts from the same top-level sequence, so a name/value pair nested anywhere
		// below it counts.
		result.setNotary(hasAttributeValue(topLevelSequence, NOTARY_ATTRIBUTE_NAME, NOTARY_ATTRIBUTE_VALUE));
		return result;
	}

	private static boolean hasAttributeValue(ASN1Encodable encodable, String attributeName, String expectedValue) {
		if (encodable instanceof ASN1Sequence sequence) {
			// Only a two-element sequence can be a pair, for example ["xnpben", "notar"]. If it
			// does not match, its children are still searched, so pairs nested deeper are found.
			if (sequence.size() == 2) {
				// Check pattern: [name, value], each possibly wrapped in a tagged object
				String key = extractUtf8StringValue(sequence.getObjectAt(0));
				String value = extractUtf8StringValue(sequence.getObjectAt(1));
				if (attributeName.equals(key) && expectedValue.equals(value)) {
					return true;
				}
			}
			for (ASN1Encodable child : sequence) {
				if (hasAttributeValue(child, attributeName, expectedValue)) {
					return true;
				}
			}
		} else if (encodable instanceof ASN1Set set) {
			for (ASN1Encodable child : set) {
				if (hasAttributeValue(child, attributeName, expectedValue)) {
					return true;
				}
			}
		} else if (encodable instanceof ASN1TaggedObject taggedObject) {
			// One tagged layer is unwrapped before recursing, and any unwrapping error counts as
			// no match.
			try {
				return hasAttributeValue(taggedObject.getBaseObject().toASN1Primitive(), attributeName,
					expectedValue);
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	private static String extractUtf8StringValue(ASN1Encodable encodable) {
		ASN1Encodable target = encodable;

		// Unwraps at most one tag level, and returns null for anything that is not a UTF8 string
		// after that.
		if (target instanceof ASN1TaggedObject taggedObject) {
			try {
				target = taggedObject.getBaseObject().toASN1Primitive();
			} catch (Exception ex) {
				return null;
			}
		}
		if (target instanceof ASN1UTF8String utf8String) {
			return utf8String.getString();
		}

		return null;
	}

	private static boolean isValidUuid(String uuidCandidate) {
		if (uuidCandidate == null) {
			return false;
		}
		try {
			// The round-trip comparison rejects forms that fromString accepts but does not print
			// back the same way, such as uppercase hex digits, so only canonical lowercase UUIDs
			// pass.
			return uuidCandidate.equals(UUID.fromString(uuidCandidate).toString());
		} catch (Exception ex) {
			return false;
		}
	}

	private static Optional<String> uuidFromByteArray(byte[] uuidCandidateBytes) {
		if (uuidCandidateBytes == null || uuidCandidateBytes.length == 0) {
			return Optional.empty();
		}
		try {
			// The first 16 bytes are read as two big-endian longs: an 8-byte array fails on the
			// second getLong and gives empty, and bytes after the sixteenth are ignored.
			ByteBuffer byteBuffer = ByteBuffer.wrap(uuidCandidateBytes);
			long high = byteBuffer.getLong();
			long low = byteBuffer.getLong();
			return Optional.of(new UUID(high, low).toString());
		} catch (Exception ex) {
			return Optional.empty();
		}
	}

	/**
	 * Appends to the caller's list instead of returning a result, and unlike parseBenToken it
	 * starts at the outer sequence itself.
	 */
	public static void parseBenTokenExperimental(byte[] benToken, List<String> result) {
		/** Read bytearray containing DER DL sequence structures. **/
		ASN1Sequence asn1Sequence = ASN1Sequence.getInstance(benToken);

		extractStringsRecursive(asn1Sequence, result);
	}

	/**
	 * Recurses into sets and sequences but not into tagged objects. Non-UUID strings are printed
	 * to standard output and not added, and octet strings follow the 16-byte rule of
	 * uuidFromByteArray.
	 */
	public static void extractStringsRecursive(Iterable<ASN1Encodable> iterable, List<String> result) {
		for (ASN1Encodable encodable : iterable) {
			if (encodable instanceof ASN1UTF8String) {
				if (isValidUuid((((ASN1UTF8String) encodable).getString()))) {
					result.add(((ASN1UTF8String) encodable).getString());
				} else System.out.println("Non-UUID string found " + ((ASN1UTF8String) encodable).getString());
			} else if (encodable instanceof ASN1OctetString) {
				byte[] octets = ((ASN1OctetString) encodable).getOctets();
				uuidFromByteArray(octets).ifPresent(result::add);
			} else if (encodable instanceof ASN1Set) {
				extractStringsRecursive((ASN1Set) encodable, result);
			} else if (encodable instanceof ASN1Sequence) {
				extractStringsRecursive((ASN1Sequence) encodable, result);
			}
		}
	}
}
