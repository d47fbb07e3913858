/* Stand-in for the beA SDK's GetProcessCardsResponse (request/response of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.types;

import de.brak.bea.application.dto.soap.dto.MessageProcessCardSoapDTO;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.Getter;

@XmlAccessorType(XmlAccessType.FIELD)
public class GetProcessCardsResponse {
    @Getter private List<MessageProcessCardSoapDTO> messageProcessCards = new ArrayList<>();
}
