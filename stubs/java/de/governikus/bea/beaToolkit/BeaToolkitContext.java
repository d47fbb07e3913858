/* Stand-in for the beA SDK's BeaToolkitContext: the toolkit's process-wide settings (crypto algorithms, trusted server certificates, JavaFX stage). */
package de.governikus.bea.beaToolkit;

import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;

import lombok.Getter;
import lombok.Setter;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class BeaToolkitContext {

    private static final BeaToolkitContext INSTANCE = new BeaToolkitContext();

    @Setter private Stage primaryStage;
    @Getter private final List<X509Certificate> beaServerCertificates = new ArrayList<>();

    private BeaToolkitContext() {
    }

    public static BeaToolkitContext getInstance() {
        return INSTANCE;
    }

    /** Registers the security provider named by getSecurityProviderName, once. */
    public static void insertSecurityProvider() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static String getSecurityProviderName() {
        return BouncyCastleProvider.PROVIDER_NAME;
    }

    /** Signature algorithm of the login challenge. */
    public String getDigitalSignatureAlgorithmFullName() {
        return "SHA256withRSA";
    }

    /** JCA transformation with which the server encrypts the session key for the user's key. */
    public String getAsymmetricSessionKeyAlgorithmJCEJCA() {
        return "RSA/ECB/OAEPPadding";
    }
}
