/* Stand-in for the beA SDK's GetMessageConfigRequest (request/response of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.Setter;
import lombok.Getter;

@XmlAccessorType(XmlAccessType.FIELD)
@Getter
public class GetMessageConfigRequest {
    @Setter private String sessionId;
}
