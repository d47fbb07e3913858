/*
 * Stand-in for the beA SDK's EncryptedObject: AES-GCM encrypted data (iv, ciphertext, tag) with
 * the data key encrypted for each recipient.
 */
package de.brak.bea.application.dto.encryption;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class EncryptedObject {
    private final EncKeyInfo[] encKeyInfo;
    private final byte[] iv;
    private final byte[] enc_data;
    private final byte[] tag;

    /** One recipient's encrypted data key. */
    @Getter
    @AllArgsConstructor
    public static class EncKeyInfo {
        private final byte[] encKey;
    }
}
