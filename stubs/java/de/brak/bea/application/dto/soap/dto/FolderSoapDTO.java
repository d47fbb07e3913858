/* Stand-in for the beA SDK's FolderSoapDTO (data type of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@Setter
public class FolderSoapDTO {
    @Getter private String name;
    @Getter private long id;
    @Getter private List<FolderSoapDTO> childFolder = new ArrayList<>();
}
