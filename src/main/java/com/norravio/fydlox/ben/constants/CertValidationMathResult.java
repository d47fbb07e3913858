/*
 * Outcome of a certificate's mathematical validation; value() returns each constant's German
 * display label.
 */
package com.norravio.fydlox.ben.constants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum CertValidationMathResult {
    OK ("valide"),
    INDETERMINATE ("unbestimmt"),
    CORRUPTED ("fehlerhaft");

    private final String label;

    CertValidationMathResult(String label) { this.label = label; }

    public String value() {
        return label;
    }

    private static final Logger LOGGER = LogManager.getLogger(CertValidationMathResult.class);

    /**
     * This matches the constant name case-insensitively, not the label, so "ok" maps to OK but
     * "valide" does not. Null or unknown input logs a warning and yields CORRUPTED.
     */
    public static CertValidationMathResult fromStringValue(String value) {
        for (CertValidationMathResult type : CertValidationMathResult.values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        LOGGER.warn("Found invalid math cert validation value '{}', reverting to CORRUPTED.", value);
        return CertValidationMathResult.CORRUPTED;
    }
}
