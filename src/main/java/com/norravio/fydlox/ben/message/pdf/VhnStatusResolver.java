/*
 * Produces a German notice about how far the origin proof (VHN) of an inbound message can be
 * trusted, read from a CMS signature file in the message folder. determineVhnStatusText loads
 * additionals/vhn.xml.p7s and parses it with Bouncy Castle. It then classifies the issuing CA by
 * the issuer CN of the signer certificates and gets a certificate status from
 * SignatureAnalyzer.verifyVhnSignature. Two immutable tables, one for secure and one for insecure
 * transmission, map CA type and then status to the text, and unknown CA types use the DEFAULT row.
 * Non-inbound messages get an empty string, while a missing folder or file, or any exception, gets
 * the insecure DEFAULT/INVALID text.
 */
package com.norravio.fydlox.ben.message.pdf;

import static com.norravio.fydlox.ben.message.pdf.SignatureAnalyzer.VhnCertStatus.INDETERMINED;
import static com.norravio.fydlox.ben.message.pdf.SignatureAnalyzer.VhnCertStatus.INVALID;
import static com.norravio.fydlox.ben.message.pdf.SignatureAnalyzer.VhnCertStatus.VALID;
import static java.util.Map.entry;

import com.norravio.fydlox.ben.message.pdf.SignatureAnalyzer.VhnCertStatus;
import com.norravio.fydlox.common.constants.MessageDirection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * Orchestrates VHN identification, signature/status checks, and message text selection.
 */
public final class VhnStatusResolver {
	
	/**
	 * Used only in the catch block of determineVhnStatusText, which logs a warning instead of
	 * throwing.
	 */
	private static final Logger LOGGER = LogManager.getLogger(VhnStatusResolver.class);
	
	/**
	 * All members are static and the shared maps are immutable, so there is no instance state and
	 * no order in which calls must be made.
	 */
	private VhnStatusResolver() {
	}
	
	// =========================================================================
	// CN-based CA identification
	// =========================================================================

	/** Maps issuer CN fragments to the CA types beA, beBPo, beN, beSt, eBO, Justiz, EGVP, OZG, Test.
	 *  Certificates matching none of them are treated as DEFAULT. */
	private static final Map<String, String> CA_CN_MAPPING = Map.ofEntries(
		Map.entry("beA VHN CA 2017", "beA"),
		Map.entry("beBPo VHN CA 2017", "beBPo"),
		Map.entry("beN VHN CA 2017", "beN"),
		Map.entry("beSt VHN CA 2021", "beSt"),
		Map.entry("eBO VHN CA 2021", "eBO"),
		Map.entry("Justiz VHN CA 2017", "Justiz"),
		Map.entry("EGVP VHN CA 2021", "EGVP"),
		Map.entry("VHN - Postfach- und Versanddienst eines OZG-Nutzerkontos CA 2021", "OZG"),
		Map.entry("Test VHN CA 2021", "Test"));
	
	// =========================================================================
	// Text lookup: caType → certStatus → message text
	// =========================================================================
	
	private static final Map<String, Map<VhnCertStatus, String>> SECURE_TRANSMISSION_TEXTS = Map.ofEntries(
			entry("beA", Map.of(
					VALID, "Sicherer Übermittlungsweg aus einem besonderen Anwaltspostfach",
					INDETERMINED, "Prüfung des sicheren Übermittlungswegs zum Prüfungszeitpunkt nicht möglich",
					INVALID, "Keine Übermittlung über einen sicheren Übermittlungsweg, weil die Prüfung des Herkunftsnachweises des besonderen Anwaltspostfachs zu dem Ergebnis „ungültig“ führte")),
			entry("beBPo", Map.of(
					VALID, "Sicherer Übermittlungsweg aus einem besonderen Behördenpostfach",
					INDETERMINED, "Prüfung des sicheren Übermittlungswegs zum Prüfungszeitpunkt nicht möglich",
					INVALID, "Keine Übermittlung über einen sicheren Übermittlungsweg, weil die Prüfung des Herkunftsnachweises des besonderen Behördenpostfachs zu dem Ergebnis „ungültig“ führte")),
			entry("beN", Map.of(
					VALID, "Sicherer Übermittlungsweg aus einem besonderen Notarpostfach",
					INDETERMINED, "Prüfung des sicheren Übermittlungswegs zum Prüfungszeitpunkt nicht möglich",
					INVALID, "Keine Übermittlung über einen sicheren Übermittlungsweg, weil die Prüfung des Herkunftsnachweises des besonderen Notarpostfachs zu dem Ergebnis „ungültig“ führte")),
			entry("beSt", Map.of(
					VALID, "Sicherer Übermittlungsweg aus einem besonderen Steuerberaterpostfach",
					INDETERMINED, "Prüfung des sicheren Übermittlungswegs zum Prüfungszeitpunkt nicht möglich",
					INVALID, "Keine Übermittlung über einen sicheren Übermittlungsweg, weil die Prüfung des Herkunftsnachweises des besonderen Steuerberaterpostfachs zu dem Ergebnis „ungültig“ führte")),
			entry("eBO", Map.of(
					VALID, "Sicherer Übermittlungsweg aus einem besonderen Bürger- und Organisationenpostfach",
					INDETERMINED, "Prüfung des sicheren Übermittlungswegs zum Prüfungszeitpunkt nicht möglich",
					INVALID, "Keine Übermittlung über einen sicheren Übermittlungsweg, weil die Prüfung des Herkunftsnachweises des besonderen Bürger- und Organisationenpostfachs zu dem Ergebnis „ungültig“ führte")),
			entry("OZG", Map.of(
					VALID, "Sicherer Übermittlungsweg aus dem Postfach- und Versanddienst eines OZG-Nutzerkontos.",
					INDETERMINED, "Prüfung des sicheren Übermittlungswegs zum Prüfungszeitpunkt nicht möglich",
					INVALID, "Keine Übermittlung über einen sicheren Übermittlungsweg, weil die Prüfung des Herkunftsnachweises aus dem Postfach- und Versanddienst eines OZG-Nutzerkontos zu dem Ergebnis „ungültig“ führte")),
			entry("Justiz", Map.of(
					VALID, "Diese Nachricht wurde per EGVP versandt. Achtung! Angaben zum sicheren Übermittlungsweg im VHN nicht korrekt.",
					INDETERMINED, "Diese Nachricht wurde per EGVP versandt. Achtung! Angaben zum sicheren Übermittlungsweg im VHN nicht korrekt.",
					INVALID, "Diese Nachricht wurde per EGVP versandt. Achtung! Angaben zum sicheren Übermittlungsweg im VHN nicht korrekt.")),
			entry("EGVP", Map.of(
					VALID, "Diese Nachricht wurde per EGVP versandt. Achtung! Angaben zum sicheren Übermittlungsweg im VHN nicht korrekt.",
					INDETERMINED, "Diese Nachricht wurde per EGVP versandt. Achtung! Angaben zum sicheren Übermittlungsweg im VHN nicht korrekt.",
					INVALID, "Diese Nachricht wurde per EGVP versandt. Achtung! Angaben zum sicheren Übermittlungsweg im VHN nicht korrekt.")),
			entry("Test", Map.of(
					VALID, "Dies ist eine Testnachricht. Ein Test-VHN war beigefügt.",
					INDETERMINED, "Dies ist eine Testnachricht. Die Prüfung des Herkunftsnachweises (Test-VHN) war zum Prüfungszeitpunkt nicht möglich.",
					INVALID, "Dies ist eine Testnachricht. Die Prüfung des Herkunftsnachweises (Test-VHN) führte zu dem Ergebnis „ungültig“.")),
			entry("DEFAULT", Map.of(
					VALID, "ACHTUNG! Der Absender der Nachricht ist kein identifizierter EGVP-Teilnehmer.",
					INDETERMINED, "ACHTUNG! Der Absender der Nachricht ist kein identifizierter EGVP-Teilnehmer.",
					INVALID, "ACHTUNG! Der Absender der Nachricht ist kein identifizierter EGVP-Teilnehmer.")));
	
	/**
	 * Unlike the secure table, this one has no "OZG" row. An OZG certificate on an insecure route
	 * therefore falls through getOrDefault to the DEFAULT texts. Its DEFAULT/INVALID entry is also
	 * the fallback text for every early return and for the catch block.
	 */
	private static final Map<String, Map<VhnCertStatus, String>> INSECURE_TRANSMISSION_TEXTS = Map.ofEntries(
			entry("beA", Map.of(
					VALID, "Diese Nachricht wurde per EGVP versandt.",
					INDETERMINED, "Diese Nachricht wurde per EGVP versandt. Die Prüfung des Herkunftsnachweises war zum Prüfungszeitpunkt nicht möglich.",
					INVALID, "Diese Nachricht wurde per EGVP versandt. Die Prüfung des Herkunftsnachweises führte zu dem Ergebnis „ungültig\u201c.")),
			entry("beBPo", Map.of(
					VALID, "Diese Nachricht wurde per EGVP versandt.",
					INDETERMINED, "Diese Nachricht wurde per EGVP versandt. Die Prüfung des Herkunftsnachweises war zum Prüfungszeitpunkt nicht möglich.",
					INVALID, "Diese Nachricht wurde per EGVP versandt. Die Prüfung des Herkunftsnachweises führte zu dem Ergebnis „ungültig\u201c.")),
			entry("beN", Map.of(
					VALID, "Diese Nachricht wurde per EGVP versandt.",
					INDETERMINED, "Diese Nachricht wurde per EGVP versandt. Die Prüfung des Herkunftsnachweises war zum Prüfungszeitpunkt nicht möglich.",
					INVALID, "Diese Nachricht wurde per EGVP versandt. Die Prüfung des Herkunftsnachweises führte zu dem Ergebnis „ungültig\u201c.")),
			entry("beSt", Map.of(
					VALID, "Diese Nachricht wurde per EGVP versandt.",
					INDETERMINED, "Diese Nachricht wurde per EGVP versandt. Die Prüfung des Herkunftsnachweises war zum Prüfungszeitpunkt nicht möglich.",
					INVALID, "Diese Nachricht wurde per EGVP versandt. Die Prüfung des Herkunftsnachweises führte zu dem Ergebnis „ungültig\u201c.")),
			entry("eBO", Map.of(
					VALID, "Diese Nachricht wurde per EGVP versandt.",
					INDETERMINED, "Diese Nachricht wurde per EGVP versandt. Die Prüfung des Herkunftsnachweises war zum Prüfungszeitpunkt nicht möglich.",
					INVALID, "Diese Nachricht wurde per EGVP versandt. Die Prüfung des Herkunftsnachweises führte zu dem Ergebnis „ungültig\u201c.")),	
			entry("Justiz", Map.of(
					VALID, "Diese Nachricht wurde von der Justiz versandt.",
					INDETERMINED, "Der Versand der Nachricht durch die Justiz kann nicht bestätigt werden, da die Prüfung des Herkunftsnachweises zum Prüfungszeitpunkt nicht möglich war.",
					INVALID, "Der Versand der Nachricht durch die Justiz kann nicht bestätigt werden, da die Prüfung des Herkunftsnachweises zu dem Ergebnis „ungültig\u201c führte.")),
			entry("EGVP", Map.of(
					VALID, "Diese Nachricht wurde per EGVP versandt. Achtung! Angaben zum sicheren Übermittlungsweg im VHN nicht korrekt.",
					INDETERMINED, "Diese Nachricht wurde per EGVP versandt. Achtung! Angaben zum sicheren Übermittlungsweg im VHN nicht korrekt.",
					INVALID, "Diese Nachricht wurde per EGVP versandt. Achtung! Angaben zum sicheren Übermittlungsweg im VHN nicht korrekt.")),
			entry("Test", Map.of(
					VALID, "Dies ist eine Testnachricht. Es lag keine sichere Anmeldung vor.",
					INDETERMINED, "Dies ist eine Testnachricht. Es lag keine sichere Anmeldung vor.",
					INVALID, "Dies ist eine Testnachricht. Es lag keine sichere Anmeldung vor.")),
			entry("DEFAULT", Map.of(
					VALID, "ACHTUNG! Der Absender der Nachricht ist kein identifizierter EGVP-Teilnehmer.",
					INDETERMINED, "ACHTUNG! Der Absender der Nachricht ist kein identifizierter EGVP-Teilnehmer.",
					INVALID, "ACHTUNG! Der Absender der Nachricht ist kein identifizierter EGVP-Teilnehmer.")));
	
	// =========================================================================
	// Public API
	// =========================================================================
	
	/**
	 * Determines the VHN status text for an inbound message by extracting the VHN
	 * certificate from the CMS signature, identifying the certificate authority by
	 * CN, verifying signature and certificate status, and returning the corresponding
	 * German message text.
	 *
	 * @param direction            message direction — non-inbound returns empty string
	 * @param secureTransmission   true to select the texts for a secure transmission route
	 * @param folderPath           path to the message data folder containing
	 *                             additionals/vhn.xml.p7s, or blank when absent
	 * @return German message text describing the sender trust level
	 */
	public static String determineVhnStatusText(MessageDirection direction, boolean secureTransmission,
			String folderPath) {
		// Calling equals on the constant means a null direction also counts as non-inbound, with
		// no NullPointerException.
		if (!MessageDirection.inbound.equals(direction)) {
			// Returns before any file access, so outbound messages never touch the file system.
			return "";
		}
		
		if (StringUtils.isBlank(folderPath)) {
			// Blank covers null, empty and whitespace-only paths. All three get the same text as a
			// missing signature file, whatever the value of secureTransmission.
			return INSECURE_TRANSMISSION_TEXTS.get("DEFAULT").get(INVALID);
		}
		
		// folderPath is used as given, so a relative path resolves against the process working
		// directory.
		File vhnSigFile = new File(
				folderPath + File.separator + "additionals" + File.separator + "vhn.xml.p7s");
		
		// exists() is also true for a directory of that name. Reading it then throws an
		// IOException, which the catch block turns into the same fallback text.
		if (!vhnSigFile.exists()) {
			return INSECURE_TRANSMISSION_TEXTS.get("DEFAULT").get(INVALID);
		}
		
		try {
			// The whole signature file is read into memory before parsing.
			byte[] sigBytes = Files.readAllBytes(vhnSigFile.toPath());
			// Bytes that are not a valid CMS structure make this constructor throw. The catch
			// block handles that without the CA type ever being looked at.
			CMSSignedData cmsSignedData = new CMSSignedData(sigBytes);
			
			// 1. Identify CA type by CN
			String caType = identifyCaType(cmsSignedData);
			
			// 2. Verify signature + check certificate validity
			VhnCertStatus certStatus = SignatureAnalyzer.verifyVhnSignature(cmsSignedData, folderPath);
			// Test VHNs always get the indeterminate status text
			if ("Test".equals(caType)) {
				// Verification above still runs for Test VHNs. If it throws, they get the catch
				// fallback rather than a Test text.
				certStatus = INDETERMINED;
			}
			
			// 3. Get message text
			Map<String, Map<VhnCertStatus, String>> textMap = secureTransmission ? SECURE_TRANSMISSION_TEXTS
					: INSECURE_TRANSMISSION_TEXTS;
			// The DEFAULT row is the fallback for types missing from the chosen table. Example:
			// caType "OZG" with secureTransmission false has no row, so the insecure DEFAULT texts
			// are used. With true, the OZG row exists, and a VALID status selects the OZG mailbox
			// text.
			Map<VhnCertStatus, String> caTexts = textMap.getOrDefault(caType, textMap.get("DEFAULT"));
			// Every row shown covers VALID, INDETERMINED and INVALID. For DEFAULT, Justiz and EGVP
			// all three texts are identical, so their status has no effect on the result.
			return caTexts.get(certStatus);
		} catch (Exception ex) {
			// Only the exception message is logged, without a stack trace. An exception with a
			// null message logs the literal "null".
			LOGGER.warn("Failed to determine VHN status: " + ex.getMessage());
			// Any failure in parsing, CA identification or verification ends here. The result
			// never depends on how far processing got or on secureTransmission.
			return INSECURE_TRANSMISSION_TEXTS.get("DEFAULT").get(INVALID);
		}
	}
	
	// =========================================================================
	// Internal helpers
	// =========================================================================
	
	private static String identifyCaType(CMSSignedData cmsSignedData) {
		// Only the certificates selected by the signer IDs are considered, so an unrelated
		// certificate in the CMS store cannot supply the matching issuer CN.
		Collection<X509CertificateHolder> certs = new ArrayList<>();
		// The signer ID works as a selector on the certificate store (issuer plus serial, or
		// subject key identifier). A signer whose certificate is not in the store adds nothing,
		// and a CMS without signers leaves the list empty.
		for (SignerInformation signer : cmsSignedData.getSignerInfos().getSigners()) {
			// If two signers reference the same certificate, it is added twice. This is harmless,
			// because the scan below stops at the first match.
			certs.addAll(cmsSignedData.getCertificates().getMatches(signer.getSID()));
		}
		
		// The first certificate whose issuer CN contains a known fragment decides the CA type. The
		// order of signers therefore matters when their certificates come from different VHN CAs.
		for (X509CertificateHolder cert : certs) {
			// A certificate for which extractCn returns null is skipped, and the scan moves on to
			// the next certificate.
			String issuerCn = CertificateInspector.extractCn(cert.getIssuer());
			if (issuerCn != null) {
				// Map.ofEntries gives no defined iteration order. The result is only stable while
				// no issuer CN contains more than one fragment, as holds for the current
				// fragments, none of which is a substring of another.
				for (Map.Entry<String, String> entry : CA_CN_MAPPING.entrySet()) {
					// Matching is a case-sensitive substring test. Example: an issuer CN of "beN
					// VHN CA 2017 Sub" still yields "beN", but "BEN VHN CA 2017" matches nothing.
					if (issuerCn.contains(entry.getKey())) {
						return entry.getValue();
					}
				}
			}
		}
		
		// Reached when there are no signer certificates or no issuer CN contains a known fragment.
		// For both tables, DEFAULT then gives the same "not an identified EGVP participant" text
		// for every status.
		return "DEFAULT";
	}
}
