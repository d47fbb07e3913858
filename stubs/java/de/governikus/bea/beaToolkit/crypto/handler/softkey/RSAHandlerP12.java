/* Stand-in for the beA SDK's RSAHandlerP12: RSA decryption with the key of a software token (PKCS#12 key store). */
package de.governikus.bea.beaToolkit.crypto.handler.softkey;

import de.governikus.bea.beaToolkit.BeaToolkitContext;
import de.governikus.bea.beaToolkit.crypto.LocalCryptoInformation;
import de.governikus.bea.beaToolkit.crypto.handler.RSAHandler;
import de.governikus.bea.beaToolkit.crypto.worker.CipherWorker;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

public class RSAHandlerP12 extends RSAHandler {

    public RSAHandlerP12(LocalCryptoInformation cryptoInformation) {
        super(cryptoInformation);
    }

    @Override
    public byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
        CipherWorker worker = cryptoInformation.getCipherWorker();
        Key key = worker.getKeyStore().getKey(cryptoInformation.getCryptoAlias(), worker.getPassword());
        Cipher cipher = Cipher.getInstance(BeaToolkitContext.getInstance().getAsymmetricSessionKeyAlgorithmJCEJCA());
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encrypted);
    }
}
