/* Stand-in for the beA SDK's JournalSoapDTO (data type of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.datatype.XMLGregorianCalendar;
import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@Setter
public class JournalSoapDTO {
    @Getter private String sourceIdentitySafeId;
    @Getter private String targetIdentitySafeId;
    @Getter private String sourceIdentityDisplayname;
    @Getter private String targetIdentityDisplayname;
    @Getter private String attachmentReference;
    @Getter private String eventType;
    @Getter private long messageId;
    @XmlSchemaType(name = "dateTime") @Getter private XMLGregorianCalendar timestamp;
}
