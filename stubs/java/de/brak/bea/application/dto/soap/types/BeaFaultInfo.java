/* Stand-in for the beA SDK's BeaFaultInfo (fault detail of the beA SOAP service, BeaFault.getFaultInfo()): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
public class BeaFaultInfo {
    @Getter private String faultMessage;
}
