/* Stand-in for the beA SDK's AuthentConfigurationSoapDTO (data type of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@Setter
public class AuthentConfigurationSoapDTO {
    @Getter private String cramIdpUrl;
    @Getter private String attachmentHashAlgorithm;
}
