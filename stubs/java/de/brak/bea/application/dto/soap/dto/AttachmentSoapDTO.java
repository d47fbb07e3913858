/* Stand-in for the beA SDK's AttachmentSoapDTO (data type of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@Setter
public class AttachmentSoapDTO {
    @Getter private String reference;
    @Getter private String alias;
    @Getter private long sizeKB;
    /** The attachment's content when fetched: iv (12 bytes) || AES-GCM ciphertext || tag under the message key. */
    @Getter private byte[] data;
}
