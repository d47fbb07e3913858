/* Stand-in for the beA SDK's BnotkContentSigner: a BouncyCastle ContentSigner over a JCA Signature of a named provider. */
package de.governikus.signer.toolbox;

import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;

public class BnotkContentSigner implements org.bouncycastle.operator.ContentSigner {

    private final Signature signature;
    private final AlgorithmIdentifier algorithmIdentifier;

    public BnotkContentSigner(PrivateKey key, String algorithm, String provider) throws GeneralSecurityException {
        signature = Signature.getInstance(algorithm, provider);
        signature.initSign(key);
        algorithmIdentifier = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

    @Override
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                try {
                    signature.update(bytes, offset, length);
                } catch (SignatureException e) {
                    throw new RuntimeOperatorException("cannot update signature", e);
                }
            }
        };
    }

    @Override
    public byte[] getSignature() {
        try {
            return signature.sign();
        } catch (SignatureException e) {
            throw new RuntimeOperatorException("cannot create signature", e);
        }
    }
}
