/* Stand-in for the beA SDK's EncryptedObjectConverterUtil: copies a SOAP encrypted object into an EncryptedObject. */
package de.brak.bea.application.dto.converter;

import de.brak.bea.application.dto.encryption.EncryptedObject;
import de.brak.bea.application.dto.soap.dto.EncryptedObjectSoapDTO;

public final class EncryptedObjectConverterUtil {

    private EncryptedObjectConverterUtil() {
    }

    public static EncryptedObject convertToDTO(EncryptedObjectSoapDTO soap) {
        EncryptedObject.EncKeyInfo[] keys = soap.getEncKeyInfo().stream()
                .map(key -> new EncryptedObject.EncKeyInfo(key.getEncKey()))
                .toArray(EncryptedObject.EncKeyInfo[]::new);
        return new EncryptedObject(keys, soap.getIv(), soap.getEncData(), soap.getTag());
    }
}
