/*
 * Aggregate certificate verdict with German labels; CertificateHelpers.computeOverallResult picks
 * it from the three partial results.
 */
package com.norravio.fydlox.ben.constants;

public enum CertValidationOverallResult {
    SUCCESS ("Alle notwendigen Prüfungen sind positiv verlaufen"),
    WARNING ("Das Ergebnis einiger Teilprüfungen ist nicht eindeutig"),
    FAIL ("Teilprüfungen sind fehlgeschlagen.");

    private final String label;

    CertValidationOverallResult(String label) { this.label = label; }

    public String value() {
        return label;
    }
}
