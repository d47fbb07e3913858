/* Stand-in for the beA SDK's KSWToolkitErrorCode: the toolkit's error kinds with their messages. */
package de.governikus.bea.kswtoolkit.exceptions;

public enum KSWToolkitErrorCode {
    CANCELLED_BY_USER("Vorgang vom Benutzer abgebrochen"),
    IO_EXCEPTION("Ein- oder Ausgabefehler"),
    USER_TOKEN_INVALID_KEYSTORE("Der Schlüsselspeicher enthält keinen Schlüssel"),
    AUTHENTICATION_EXCEPTION("Anmeldung fehlgeschlagen"),
    DECRYPTION_EXCEPTION("Entschlüsselung fehlgeschlagen");

    private final String errorMessage;

    KSWToolkitErrorCode(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
