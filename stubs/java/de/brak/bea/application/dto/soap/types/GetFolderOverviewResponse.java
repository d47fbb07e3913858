/* Stand-in for the beA SDK's GetFolderOverviewResponse (request/response of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.types;

import de.brak.bea.application.dto.soap.dto.MessageOverviewSoapDTO;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@Setter
public class GetFolderOverviewResponse {
    @Getter private FolderOverview folderOverview;

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class FolderOverview {
        @Getter private List<MessageOverviewSoapDTO> messageOverview = new ArrayList<>();
    }
}
