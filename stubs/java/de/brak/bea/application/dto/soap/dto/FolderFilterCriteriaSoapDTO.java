/* Stand-in for the beA SDK's FolderFilterCriteriaSoapDTO (data type of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.datatype.XMLGregorianCalendar;
import lombok.Setter;
import lombok.Getter;

@XmlAccessorType(XmlAccessType.FIELD)
@Getter
public class FolderFilterCriteriaSoapDTO {
    @XmlSchemaType(name = "dateTime") @Setter private XMLGregorianCalendar sentFrom;
    @XmlSchemaType(name = "dateTime") @Setter private XMLGregorianCalendar sentTo;
}
