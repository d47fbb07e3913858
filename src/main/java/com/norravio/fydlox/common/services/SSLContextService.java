package com.norravio.fydlox.common.services;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.ui.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the TLS contexts for the beA and beN connections. The bundled client certificate
 * (enc.bea.key / enc.ben.key) is used only when the contract supplied a decryption key; trust is
 * the JDK's default plus the bundled /truststore.p12 when present. Failures are logged, never
 * thrown.
 */
public class SSLContextService {

    private static final Logger LOGGER = LogManager.getLogger(SSLContextService.class);
    private static final char[] TRUSTSTORE_PASSWORD = "123456".toCharArray();

    /**
     * The beA context is handed only to SessionUtil and is not installed as the JVM default, so
     * setBeNSSLContext's default is left as it is.
     */
    public void setBeaSSLContext() {
        try {
            SessionUtil.setBeaSSLContext(buildContext(AppConfig.getInstance().getBeaEncryptedKey()));
        } catch (Exception e) {
            LOGGER.error("Could not set up the beA TLS context", e);
        }
    }

    /**
     * Installs the context as JVM default, which the beN HTTP and SOAP clients use.
     */
    public void setBeNSSLContext() {
        try {
            SSLContext sslContext = buildContext(AppConfig.getInstance().getBenEncryptedKey());
            // Both are set because HttpsURLConnection keeps its own default socket factory, which
            // SSLContext.setDefault alone does not replace once that factory has been taken.
            SSLContext.setDefault(sslContext);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            LOGGER.error("Could not set up the beN TLS context", e);
        }
    }

    private static SSLContext buildContext(String encryptedKey) throws GeneralSecurityException, IOException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and null trust managers mean
        // the JDK default trust. A null SecureRandom selects the default source.
        sslContext.init(keyManagers(encryptedKey), trustManagers(), null);
        return sslContext;
    }

    /**
     * Null (no client certificate) unless the decryption key is present and decrypts the key.
     */
    private static KeyManager[] keyManagers(String encryptedKey) throws GeneralSecurityException, IOException {
        // A client certificate needs both the contract's decryption key and the encrypted key. If
        // either is missing, the connection is built without one.
        String key = AppConfig.getInstance().getDecryptionKey();
        if (key == null || encryptedKey == null) {
            return null;
        }
        String decrypted = AppConfig.decrypt(encryptedKey, key);
        // A key that does not decrypt also leads to no client certificate rather than an error.
        if (decrypted == null) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The MIME decoder accepts line breaks in the decrypted base64 text. The same password
        // opens the store here and the private key entry in kmf.init.
        keyStore.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(decrypted)), "<KEYSTORE_PASSWORD>".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "<KEYSTORE_PASSWORD>".toCharArray());
        return kmf.getKeyManagers();
    }

    /**
     * Null (JDK default trust) unless the bundled truststore exists; then its certificates plus
     * the JDK's trusted issuers.
     */
    private static TrustManager[] trustManagers() throws GeneralSecurityException, IOException {
        // Try-with-resources closes the resource stream even when loading the store fails.
        try (InputStream in = SSLContextService.class.getResourceAsStream("/truststore.p12")) {
            if (in == null) {
                return null;
            }
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(in, TRUSTSTORE_PASSWORD);
            TrustManagerFactory jdkTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore yields the JDK's default trust. Its issuers are copied in because a
            // factory built on the bundled store alone would trust only the bundled certificates.
            jdkTrust.init((KeyStore) null);
            int index = 0;
            for (TrustManager trustManager : jdkTrust.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager x509TrustManager) {
                    for (X509Certificate certificate : x509TrustManager.getAcceptedIssuers()) {
                        // The aliases jdk-0, jdk-1, ... are unique within this loop. A bundled
                        // entry with the same alias would be overwritten.
                        trustStore.setCertificateEntry("jdk-" + index++, certificate);
                    }
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            return tmf.getTrustManagers();
        }
    }
}
