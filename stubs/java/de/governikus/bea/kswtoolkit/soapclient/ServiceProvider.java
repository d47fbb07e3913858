/* Stand-in for the beA SDK's soap client ServiceProvider: holds the toolkit's default SSL context. */
package de.governikus.bea.kswtoolkit.soapclient;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class ServiceProvider {

    /** The JVM's default SSL context. */
    public static final SSLContext SSL_CONTEXT = defaultContext();

    private ServiceProvider() {
    }

    private static SSLContext defaultContext() {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
