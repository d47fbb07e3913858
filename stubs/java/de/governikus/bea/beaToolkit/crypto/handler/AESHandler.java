/*
 * Stand-in for the beA SDK's AESHandler: AES-GCM decryption with one key (a session or message
 * key). The one-argument decrypt reads data laid out as iv (12 bytes) || ciphertext || tag (16 bytes).
 */
package de.governikus.bea.beaToolkit.crypto.handler;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHandler {

    private static final int IV_LENGTH = 12;

    private final SecretKeySpec key;

    public AESHandler(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    public byte[] decrypt(byte[] ivAndData) throws GeneralSecurityException {
        return decrypt(Arrays.copyOf(ivAndData, IV_LENGTH), Arrays.copyOfRange(ivAndData, IV_LENGTH, ivAndData.length), 128);
    }

    /** Decrypts data whose tag is given apart; algorithm names the AES-GCM variant and is not otherwise used. */
    public byte[] decrypt(byte[] iv, byte[] data, byte[] tag, String algorithm) throws GeneralSecurityException {
        byte[] dataAndTag = Arrays.copyOf(data, data.length + tag.length);
        System.arraycopy(tag, 0, dataAndTag, data.length, tag.length);
        return decrypt(iv, dataAndTag, tag.length * 8);
    }

    private byte[] decrypt(byte[] iv, byte[] dataAndTag, int tagBits) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(tagBits, iv));
        return cipher.doFinal(dataAndTag);
    }
}
