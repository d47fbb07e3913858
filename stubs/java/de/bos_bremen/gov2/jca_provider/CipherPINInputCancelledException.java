/* Stand-in for the smart card JCA provider's CipherPINInputCancelledException: PIN entry for a card key did not complete (unchecked, a ProviderException). */
package de.bos_bremen.gov2.jca_provider;

import java.security.ProviderException;

public class CipherPINInputCancelledException extends ProviderException {

    private final String passwordName;
    private final int errorCode;

    public CipherPINInputCancelledException(String passwordName, int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.passwordName = passwordName;
        this.errorCode = errorCode;
    }

    public String getPasswordName() {
        return passwordName;
    }

    /** The card's status word, e.g. 0x6700. */
    public int getErrorCode() {
        return errorCode;
    }
}
