/* Stand-in for the beA SDK's GetFolderOverviewRequest (request/response of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.types;

import de.brak.bea.application.dto.soap.dto.FolderFilterCriteriaSoapDTO;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.Setter;
import lombok.Getter;

@XmlAccessorType(XmlAccessType.FIELD)
@Getter
public class GetFolderOverviewRequest {
    @Setter private String sessionId;
    @Setter private long folderId;
    @Setter private FolderFilterCriteriaSoapDTO filterCriteria;
}
