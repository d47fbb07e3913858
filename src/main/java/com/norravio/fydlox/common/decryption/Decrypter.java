package com.norravio.fydlox.common.decryption;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the parts of an OSCI message (XML-Enc CipherValues, Base64; line breaks are allowed).
 * <ul>
 * <li>Key transport: RSA-OAEP with SHA-256 and MGF1 with SHA-256, empty label
 * (xmlenc11#rsa-oaep).</li>
 * <li>Content: AES-GCM (AES-256) with a 12-byte IV in front of ciphertext and 128-bit tag
 * (xmlenc11#aes256-gcm).</li>
 * </ul>
 */
public class Decrypter {

    /**
     * The IV is the first 12 bytes of each decoded cipher value.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * 128 bits is a 16-byte tag at the end of the data.
     */
    private static final int GCM_TAG_BITS = 128;

    private Decrypter() {
    }

    /**
     * Unwraps a symmetric key; throws when the private key does not match.
     */
    public static byte[] decryptSymmetricKey(String base64EncryptedKey, PrivateKey privateKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // The explicit spec sets SHA-256 for MGF1 too; without it the JDK default uses SHA-1 for
        // MGF1, and unwrapping fails.
        cipher.init(Cipher.DECRYPT_MODE, privateKey,
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return cipher.doFinal(Base64.getMimeDecoder().decode(base64EncryptedKey));
    }

    /**
     * Decrypts IV || ciphertext || tag; throws when the key is wrong or the data was changed.
     */
    public static byte[] decryptUsingSymmetricKey(String base64CipherValue, byte[] symmetricKey) throws GeneralSecurityException {
        // The MIME decoder skips line breaks in the Base64 text, which the basic decoder rejects.
        byte[] data = Base64.getMimeDecoder().decode(base64CipherValue);
        // At least 12 + 16 = 28 bytes are needed to hold an IV and a tag.
        if (data.length < GCM_IV_LENGTH + GCM_TAG_BITS / 8) {
            throw new GeneralSecurityException("Cipher value too short: " + data.length + " bytes");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key length picks the AES variant, so 32 bytes give AES-256; the IV is read from
        // bytes 0 to 11 of data.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(symmetricKey, "AES"),
                new GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_LENGTH));
        // Decrypts everything after the IV; doFinal checks the trailing tag and throws
        // AEADBadTagException when it does not match.
        return cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
    }
}
