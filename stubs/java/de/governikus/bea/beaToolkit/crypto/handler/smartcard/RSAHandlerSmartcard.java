/* Stand-in for the beA SDK's RSAHandlerSmartcard: RSA decryption with the key on a smart card. */
package de.governikus.bea.beaToolkit.crypto.handler.smartcard;

import de.governikus.bea.beaToolkit.crypto.LocalCryptoInformation;
import de.governikus.bea.beaToolkit.crypto.handler.RSAHandler;

public class RSAHandlerSmartcard extends RSAHandler {

    public RSAHandlerSmartcard(LocalCryptoInformation cryptoInformation) {
        super(cryptoInformation);
    }

    @Override
    public byte[] decrypt(byte[] encrypted) {
        throw new UnsupportedOperationException("not yet");
    }
}
