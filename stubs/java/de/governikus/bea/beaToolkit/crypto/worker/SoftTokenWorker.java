/* Stand-in for the beA SDK's SoftTokenWorker: a CipherWorker over a software token (a loaded PKCS#12 key store). */
package de.governikus.bea.beaToolkit.crypto.worker;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SoftTokenWorker implements CipherWorker {
    private KeyStore keyStore;
    private char[] password;

    @Override
    public X509Certificate getCertificate(String alias) throws KeyStoreException {
        return (X509Certificate) keyStore.getCertificate(alias);
    }
}
