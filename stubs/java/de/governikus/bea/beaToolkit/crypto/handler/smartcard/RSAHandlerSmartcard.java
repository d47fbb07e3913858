/*
 * Stand-in for the beA SDK's RSAHandlerSmartcard: RSA decryption with the key on a smart card.
 * The key comes from the card's key store (the stand-in card of standin.card.SmartCard).
 */
package de.governikus.bea.beaToolkit.crypto.handler.smartcard;

import de.governikus.bea.beaToolkit.BeaToolkitContext;
import de.governikus.bea.beaToolkit.crypto.LocalCryptoInformation;
import de.governikus.bea.beaToolkit.crypto.handler.RSAHandler;
import de.governikus.bea.beaToolkit.crypto.worker.CipherWorker;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class RSAHandlerSmartcard extends RSAHandler {

    public RSAHandlerSmartcard(LocalCryptoInformation cryptoInformation) {
        super(cryptoInformation);
    }

    @Override
    public byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
        CipherWorker card = cryptoInformation.getCipherWorker();
        Cipher cipher = Cipher.getInstance(BeaToolkitContext.getInstance().getAsymmetricSessionKeyAlgorithmJCEJCA());
        cipher.init(Cipher.DECRYPT_MODE, card.getKeyStore().getKey(cryptoInformation.getCryptoAlias(), card.getPassword()));
        return cipher.doFinal(encrypted);
    }
}
