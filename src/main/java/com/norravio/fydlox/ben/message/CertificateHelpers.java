package com.norravio.fydlox.ben.message;

import com.norravio.fydlox.ben.constants.CertValidationMathResult;
import com.norravio.fydlox.ben.constants.CertValidationOfflineResult;
import com.norravio.fydlox.ben.constants.CertValidationOnlineResult;
import com.norravio.fydlox.ben.constants.CertValidationOverallResult;
import com.norravio.fydlox.ben.message.dto.CertificatePrincipalDetails;
import com.norravio.fydlox.ben.message.dto.Inspection;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

public class CertificateHelpers {
    /**
     * SUCCESS needs all three checks positive. One clear failure in any check gives FAIL. Every
     * other mix, such as NOT_CHECKED or UNKNOWN, gives WARNING.
     */
    public static CertValidationOverallResult computeOverallResult(Inspection inspection) {
        var mathResult = inspection.getMathResult();
        var offlineResult = inspection.getOfflineResult();
        var onlineResult = inspection.getOnlineResult();
        if (mathResult == CertValidationMathResult.OK &&
                offlineResult == CertValidationOfflineResult.VALID &&
                (onlineResult == CertValidationOnlineResult.OSCP_VALID || onlineResult == CertValidationOnlineResult.CRL_VALID)) {
            return CertValidationOverallResult.SUCCESS;
        } else if (mathResult == CertValidationMathResult.CORRUPTED ||
                offlineResult == CertValidationOfflineResult.INVALID ||
                onlineResult == CertValidationOnlineResult.INVALID) {
            return CertValidationOverallResult.FAIL;
        }
        return CertValidationOverallResult.WARNING;
    }

    public static CertificatePrincipalDetails buildCertificateOwner(X509Certificate x509Certificate) {
        X500Principal subjectPrincipal = x509Certificate.getSubjectX500Principal();
        return buildCertificatePrincipalDetails(subjectPrincipal.getName(),
                x509Certificate.getSerialNumber(),
                subjectPrincipal.getEncoded());
    }

    /**
     * Reuses the certificate's own serial number, so issuer details carry the subject
     * certificate's serial, not the issuer's.
     */
    public static CertificatePrincipalDetails buildCertificateIssuer(X509Certificate x509Certificate) {
        X500Principal issuerPrincipal = x509Certificate.getIssuerX500Principal();
        return buildCertificatePrincipalDetails(issuerPrincipal.getName(),
                x509Certificate.getSerialNumber(),
                issuerPrincipal.getEncoded());
    }

    private static CertificatePrincipalDetails buildCertificatePrincipalDetails(String principalName,
                                                                                BigInteger serialNumber,
                                                                                byte[] principalBytes) {
        // Only the common name is repaired against the encoded principal bytes; the other fields
        // keep any replacement characters.
        var commonName = correctSpecialCharacters(extractPrincipalValue(principalName, "CN"), principalBytes);
        var organizationalUnit = extractPrincipalValue(principalName, "OU");
        var organization = extractPrincipalValue(principalName, "O");
        var country = extractPrincipalValue(principalName, "C");
        var userId = extractPrincipalValue(principalName, "UID");

        var details = new CertificatePrincipalDetails();
        details.setCommonName(commonName);
        details.setOrganizationalUnit(organizationalUnit);
        details.setOrganization(organization);
        details.setCountry(country);
        details.setUserId(userId);
        details.setSerialNumber(serialNumber);
        return details;
    }

    /**
     * Asuming that certificates come with the correct values in their binary representation, but not in their
     * Java string representation, this method attempts to correct wrongly represented characters.
     * <p>
     * It will produce a pattern from the wrongly represented String, replacing unknown characters (U+FFFD) with a simple
     * regex joker. It then tries to find a matching pattern in the certificate binary.
     * <p>
     * The result can be obviously and severly wrong if more than one special character is present in the wrongly
     * represented String.
     *
     * @param stringToCorrect              The string possibly containing unknown characters.
     * @param bytesContainingCorrectData   The bytes from the certificate which contain the correct representation.
     * @return The correctly represented string.
     */
    private static String correctSpecialCharacters(String stringToCorrect, byte[] bytesContainingCorrectData) {
        // U+FFFD marks characters that were lost when the name was decoded; without one the string
        // is returned unchanged.
        var unicodeReplacement = String.valueOf('\uFFFD');
        if (!stringToCorrect.contains(unicodeReplacement)) {
            return stringToCorrect;
        }
        var pattern = Pattern.compile(stringToCorrect.replaceAll(unicodeReplacement, "."));
        // Latin-1 maps each byte to one character, so a single-byte special character matches the
        // single-character wildcard.
        var matcher = pattern.matcher(new String(bytesContainingCorrectData, StandardCharsets.ISO_8859_1));
        if (matcher.find()) {
            return matcher.group();
        } else {
            return stringToCorrect;
        }
    }

    /**
     * Takes the first "NAME=value" up to the next unescaped comma. With "O" this can also match inside
     * "OU=..." if that comes first, and a missing attribute yields an empty string.
     */
    private static String extractPrincipalValue(String principalName, String valueNameToExtract) {
        var pattern = Pattern.compile("(" + valueNameToExtract + "=)((?:\\\\.|[^,\\\\])+)");
        var matcher = pattern.matcher(principalName);
        if (matcher.find() && matcher.groupCount() == 2) {
            return matcher.group(2);
        }
        return "";
    }
}
