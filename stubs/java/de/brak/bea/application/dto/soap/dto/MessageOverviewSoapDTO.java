/* Stand-in for the beA SDK's MessageOverviewSoapDTO (data type of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.datatype.XMLGregorianCalendar;
import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@Setter
public class MessageOverviewSoapDTO {
    @Getter private long messageId;
    @XmlSchemaType(name = "dateTime") @Getter private XMLGregorianCalendar received;
    @XmlSchemaType(name = "dateTime") @Getter private XMLGregorianCalendar sent;
    @XmlSchemaType(name = "dateTime") @Getter private XMLGregorianCalendar zugegangen;
    @Getter private MessageContactSoapDTO sender;
    @Getter private MessageContactSoapDTO recipient;
    @Getter private boolean confidential;
    @Getter private String osciMessageId;
}
