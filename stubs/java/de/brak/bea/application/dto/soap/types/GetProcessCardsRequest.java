/* Stand-in for the beA SDK's GetProcessCardsRequest (request/response of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.types;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@Getter
public class GetProcessCardsRequest {
    @Setter private String sessionId;
    @Getter private List<Long> messageIds = new ArrayList<>();
}
