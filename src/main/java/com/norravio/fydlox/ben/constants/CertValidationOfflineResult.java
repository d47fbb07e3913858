/*
 * Outcome of a certificate's offline validation; value() gives each constant's German display
 * label.
 */
package com.norravio.fydlox.ben.constants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum CertValidationOfflineResult {
    VALID ("gültig"),
    NOT_CHECKED ("nicht geprüft"),
    INVALID("ungültig");

    private final String label;

    CertValidationOfflineResult(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }

    private static final Logger LOGGER = LogManager.getLogger(CertValidationOfflineResult.class);

    /**
     * Lookup is by constant name, ignoring case, so "not_checked" gives NOT_CHECKED. The label
     * "gültig", null, or any unknown text is logged and falls back to NOT_CHECKED rather than
     * INVALID.
     */
    public static CertValidationOfflineResult fromStringValue(String value) {
        for (CertValidationOfflineResult r : CertValidationOfflineResult.values()) {
            if (r.name().equalsIgnoreCase(value)) {
                return r;
            }
        }
        LOGGER.warn("Found invalid offline cert validation value '{}', reverting to NOT_CHECKED.", value);
        return CertValidationOfflineResult.NOT_CHECKED;
    }
}
