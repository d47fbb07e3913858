/* Stand-in for the beA SDK's MessageResponseSoapDTO (data type of the beA SOAP service): plain bean, bound by JAXB. */
package de.brak.bea.application.dto.soap.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.datatype.XMLGregorianCalendar;
import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@Setter
public class MessageResponseSoapDTO {
    @Getter private long messageId;
    @Getter private String osciMessageId;
    @Getter private String osciSubject;
    @Getter private MetaData metaData;
    @Getter private Sender sender;
    @Getter private String symEncAlgorithm;
    @Getter private List<EncryptedObjectSoapDTO> encryptedObject = new ArrayList<>();
    @Getter private List<AttachmentSoapDTO> attachmentMetadata = new ArrayList<>();
    @Getter private List<AttachmentSoapDTO> xJustizAttachment = new ArrayList<>();
    @Getter private List<Vhn2AttachmentSoapDTO> vhn2Attachments = new ArrayList<>();

    @XmlAccessorType(XmlAccessType.FIELD)
    @Setter
    public static class MetaData {
        @XmlSchemaType(name = "dateTime") @Getter private XMLGregorianCalendar received;
        @XmlSchemaType(name = "dateTime") @Getter private XMLGregorianCalendar zugegangen;
        @Getter private byte[] originatorCertificate;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @Setter
    public static class Sender {
        @Getter private MessageContactSoapDTO messageContact;
    }
}
