package com.norravio.fydlox.ben.message.pdf;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Utility for extracting human-readable information from X.509 certificates.
 */
public final class CertificateInspector {

    private static final Logger LOGGER = LogManager.getLogger(CertificateInspector.class);

    private CertificateInspector() {
    }

    /**
     * Returns the first CN value when several are present, and null both for a null name and for a
     * name without CN.
     */
    public static String extractCn(X500Name x500Name) {
        if (x500Name == null) {
            return null;
        }
        RDN[] rdns = x500Name.getRDNs(BCStyle.CN);
        if (rdns.length > 0) {
            return IETFUtils.valueToString(rdns[0].getFirst().getValue());
        }
        return null;
    }

    /**
     * Only a plain comma split, so escaped commas or a quoted value break the parse; if no part
     * starts with "CN=", the whole DN is returned unchanged rather than null. A null dn throws.
     */
    public static String extractCnFromString(String dn) {
        for (String part : dn.split(",")) {
            String trimmed = part.trim();
            if (trimmed.startsWith("CN=")) {
                return trimmed.substring(3);
            }
        }
        return dn;
    }

    /**
     * Unlike extractCn, this returns "" instead of null when the field is absent, so callers can
     * concatenate or call contains without a null check; a null name throws.
     */
    public static String extractX500Field(X500Name name, ASN1ObjectIdentifier field) {
        RDN[] rdns = name.getRDNs(field);
        if (rdns.length > 0 && rdns[0].getFirst() != null) {
            return IETFUtils.valueToString(rdns[0].getFirst().getValue());
        }
        return "";
    }

    /**
     * Extracts authority or profession information from a signing certificate.
     * <p>
     * For certificates whose issuer organisation contains "Bundesnotarkammer", this extracts
     * profession or admission information from the admission extension (OID 1.3.36.8.3.3).
     * <p>
     * For all other certificates, returns the organization (O) field from the
     * subject DN.
     *
     * @param certHolder the signing certificate
     * @return the extracted authority info, or empty string
     */
    public static String extractSignerAuthorityInfo(X509CertificateHolder certHolder) {
        // The issuer organisation, not the subject, decides which branch runs; a subject O is
        // never consulted for matching issuers.
        String issuerOrganisation = extractX500Field(certHolder.getIssuer(), BCStyle.O);
        if(issuerOrganisation.contains("Bundesnotarkammer")) {
            String admissionInfo = extractAdmissionInfo(certHolder);
            // Matching issuers never fall back to the subject O, so a missing or blank admission
            // extension yields "".
            return !StringUtils.isBlank(admissionInfo) ? admissionInfo : "";
        }
        return extractX500Field(certHolder.getSubject(), BCStyle.O);
    }

    /**
     * Checks whether the given issuer DN belongs to a known qualified trust service provider (QTSP).
     */
    public static boolean isKnownQualifiedCA(String dn) {
        // Matching is a case-insensitive substring test, so any DN merely containing one of these
        // names counts, e.g. "CN=Foo, O=D-Trust GmbH". A null dn throws.
        String lower = dn.toLowerCase();
        return lower.contains("bundesnotarkammer")
                || lower.contains("d-trust")
                || lower.contains("t-telesec")
                || lower.contains("signtrust")
                || lower.contains("datev")
                || lower.contains("medisign")
                || lower.contains("s-trust");
    }

    /**
     * Extracts profession and register information from the admission extension
     * (OID 1.3.36.8.3.3).
     */
    private static String extractAdmissionInfo(X509CertificateHolder certHolder) {
        try {
            // The holder is re-encoded into a JCA certificate because getExtensionValue returns
            // the DER OCTET STRING wrapper that parseAdmissionExtension expects to unwrap.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(certHolder.getEncoded()));

            // AdmissionSyntax extension OID
            byte[] admissionExt = cert.getExtensionValue("1.3.36.8.3.3");
            if (admissionExt == null) {
                return "";
            }
            return parseAdmissionExtension(admissionExt);

        } catch (Exception ex) {
            LOGGER.debug("Could not extract profession: " + ex.getMessage());
            return "";
        }
    }

    /**
     * Parses the admission extension value: unwraps the octet string, reads the
     * contained sequence and returns the collected string values of the first
     * sub-sequence that yields any.
     */
    private static String parseAdmissionExtension(byte[] extensionValue) {
        try {
            ASN1InputStream aIn = new ASN1InputStream(extensionValue);
            // The extension value arrives wrapped in an OCTET STRING, so it is read twice: once to
            // unwrap, once to get the AdmissionSyntax sequence.
            ASN1OctetString octets = (ASN1OctetString) aIn.readObject();
            aIn = new ASN1InputStream(octets.getOctets());
            ASN1Sequence admissionSeq = (ASN1Sequence) aIn.readObject();

            // Only sequence elements are searched; the first one that yields non-blank text wins
            // and later ones are ignored.
            for (int i = 0; i < admissionSeq.size(); i++) {
                ASN1Encodable element = admissionSeq.getObjectAt(i);
                if (element instanceof ASN1Sequence) {
                    String profession = findProfessionInSequence((ASN1Sequence) element);
                    if (!StringUtils.isBlank(profession)) {
                        return profession;
                    }
                }
            }
            return "";

        } catch (Exception ex) {
            LOGGER.debug("Could not parse admission extension: " + ex.getMessage());
            return "";
        }
    }

    /**
     * Recursively collects string values from an admission sub-sequence,
     * skipping blank and dotted numeric strings, joined by spaces.
     */
    private static String findProfessionInSequence(ASN1Sequence seq) {
        List<String> professionItems = new ArrayList<>();

        for (int i = 0; i < seq.size(); i++) {
            ASN1Encodable element = seq.getObjectAt(i);

            if (element instanceof ASN1Sequence) {
                String found = findProfessionInSequence((ASN1Sequence) element);
                if (!StringUtils.isBlank(found)) {
                    professionItems.add(found);
                }
            } else if (element instanceof ASN1String) {
                String text = ((ASN1String) element).getString();
                // Strings shaped like dotted numbers such as "1.2.3" are skipped, so identifier
                // text does not end up in the profession label.
                if (!StringUtils.isBlank(text) && !text.matches("\\d+\\.\\d+\\..*")) {
                    professionItems.add(text);
                }
            }
        }

        // Nested results and direct strings are joined in encounter order, so deeper sequences
        // keep their position, e.g. ["Notar", ["Berlin"]] gives "Notar Berlin".
        return String.join(" ", professionItems);
    }
}
