/* Stand-in for the beA SDK's GetAttachmentsResponse (request/response of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.types;

import de.brak.bea.application.dto.soap.dto.AttachmentSoapDTO;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.Getter;

@XmlAccessorType(XmlAccessType.FIELD)
public class GetAttachmentsResponse {
    @Getter private List<AttachmentSoapDTO> attachment = new ArrayList<>();
}
