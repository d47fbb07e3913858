/* Stand-in for the beA SDK's RSAHandler: base of the RSA decryption of the session key with the user's token. */
package de.governikus.bea.beaToolkit.crypto.handler;

import de.governikus.bea.beaToolkit.crypto.LocalCryptoInformation;

import java.security.GeneralSecurityException;

public abstract class RSAHandler {

    protected LocalCryptoInformation cryptoInformation;

    protected RSAHandler(LocalCryptoInformation cryptoInformation) {
        this.cryptoInformation = cryptoInformation;
    }

    public abstract byte[] decrypt(byte[] encrypted) throws GeneralSecurityException;
}
