/*
 * Outcome of a certificate's online revocation check, with a German display label per constant.
 * CertificateHelpers counts both OSCP_VALID and CRL_VALID as a passed check.
 */
package com.norravio.fydlox.ben.constants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum CertValidationOnlineResult {
    OSCP_VALID ("gültig; geprüft gegen OCSP"),
    CRL_VALID ("gültig; geprüft gegen Sperrliste"),
    UNKNOWN ("Keine Online Prüfung durchgeführt"),
    INVALID("ungültig; geprüft mit OCSP");

    private final String label;

    CertValidationOnlineResult(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }

    private static final Logger LOGGER = LogManager.getLogger(CertValidationOnlineResult.class);

    /**
     * This compares against constant names such as "OSCP_VALID", ignoring case; labels, null and
     * unknown values are logged and mapped to UNKNOWN.
     */
    public static CertValidationOnlineResult fromStringValue(String value) {
        for (CertValidationOnlineResult type : CertValidationOnlineResult.values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        LOGGER.warn("Found invalid online cert validation value '{}', reverting to UNKNOWN.", value);
        return CertValidationOnlineResult.UNKNOWN;
    }
}
