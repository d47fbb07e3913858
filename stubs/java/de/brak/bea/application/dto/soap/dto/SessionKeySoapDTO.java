/* Stand-in for the beA SDK's SessionKeySoapDTO (data type of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@Setter
public class SessionKeySoapDTO {
    @Getter private byte[] sessionKey;
    @Getter private String safeId;
}
