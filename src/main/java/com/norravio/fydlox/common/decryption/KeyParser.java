package com.norravio.fydlox.common.decryption;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Opens the PIN-protected private keys of the beN certificates.yml.
 * <p>
 * Format of a key: Base64 of a DER PKCS#8 EncryptedPrivateKeyInfo holding an RSA key, encrypted
 * with a password-based scheme the JDK knows, normally PBES2 (PBKDF2 with HmacSHA256, AES-256-CBC),
 * as written by {@code openssl pkcs8 -topk8 -v2 aes-256-cbc -v2prf hmacWithSHA256}. The PIN is the
 * password.
 */
public class KeyParser {

    private KeyParser() {
    }

    /**
     * Throws on a null key or PIN, on damaged key data and on a wrong PIN; a wrong PIN usually
     * shows up as a BadPaddingException in the cause chain.
     */
    public static PrivateKey getPrivateKey(String privateKeyBase64, String pin) throws GeneralSecurityException, IOException {
        // Checked before decoding, so a missing key or PIN fails with a clear message.
        Objects.requireNonNull(privateKeyBase64, "private key must not be null");
        Objects.requireNonNull(pin, "PIN must not be null");
        // The DER parse can throw IOException, which is thrown outside the try and is not wrapped
        // below.
        EncryptedPrivateKeyInfo keyInfo = new EncryptedPrivateKeyInfo(Base64.getMimeDecoder().decode(privateKeyBase64));
        AlgorithmParameters parameters = keyInfo.getAlgParameters();
        // For PBES2 the JDK names the concrete scheme only in the parameters, e.g.
        // "PBEWithHmacSHA256AndAES_256".
        String algorithm = "PBES2".equalsIgnoreCase(keyInfo.getAlgName()) ? parameters.toString() : keyInfo.getAlgName();
        try {
            // The PBEKeySpec holds only the PIN; salt and iteration count come from the parameters
            // passed to init.
            SecretKey pinKey = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(pin.toCharArray()));
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, pinKey, parameters);
            byte[] pkcs8 = cipher.doFinal(keyInfo.getEncryptedData());
            // A wrong PIN that still gets past the padding check fails here as an invalid key
            // spec.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (GeneralSecurityException e) {
            // Every crypto failure gets one message, because a wrong PIN and damaged data look
            // alike; the cause is kept.
            throw new GeneralSecurityException("Could not unlock private key (wrong PIN or damaged key data)", e);
        }
    }
}
