/* Stand-in for the beA SDK's CipherWorker: access to a user token's key store. */
package de.governikus.bea.beaToolkit.crypto.worker;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

public interface CipherWorker {

    X509Certificate getCertificate(String alias) throws KeyStoreException;

    KeyStore getKeyStore();

    void setKeyStore(KeyStore keyStore);

    char[] getPassword();

    void setPassword(char[] password);
}
