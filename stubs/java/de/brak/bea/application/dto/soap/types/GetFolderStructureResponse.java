/* Stand-in for the beA SDK's GetFolderStructureResponse (request/response of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.types;

import de.brak.bea.application.dto.soap.dto.FolderSoapDTO;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@Setter
public class GetFolderStructureResponse {
    @Getter private Postbox postbox;

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Postbox {
        @Getter private List<FolderSoapDTO> folder = new ArrayList<>();
    }
}
