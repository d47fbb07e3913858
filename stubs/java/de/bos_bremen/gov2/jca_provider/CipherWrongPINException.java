/* Stand-in for the smart card JCA provider's CipherWrongPINException: a wrong PIN was entered for a card key (unchecked, a ProviderException). */
package de.bos_bremen.gov2.jca_provider;

import java.security.ProviderException;

public class CipherWrongPINException extends ProviderException {

    public CipherWrongPINException(String passwordName, int errorCode, String message, Throwable cause) {
        super(message, cause);
    }
}
