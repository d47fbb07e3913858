/* Stand-in for the beA SDK's EncryptedObjectSoapDTO (data type of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@Setter
public class EncryptedObjectSoapDTO {
    @Getter private List<EncKeyInfoSoapDTO> encKeyInfo = new ArrayList<>();
    @Getter private byte[] iv;
    @Getter private byte[] encData;
    @Getter private byte[] tag;
}
