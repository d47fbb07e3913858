/*
 * JAXB binding of the MsgSelector element, which narrows the message-box entries a request
 * addresses. Fields are marshalled in propOrder: zero or more WS-Addressing MessageIDs, the two
 * entry-time bounds, then Extension; newEntry becomes an XML attribute. Every field left null is
 * omitted, so an untouched selector marshals as an empty MsgSelector element.
 */
package eu.calvilia.ws._2008._05.transport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.cxf.ws.addressing.AttributedURIType;

/**
 * <p>Java class for the anonymous type of the MsgSelector element: selects message-box entries by
 * message ID or by entry time range; Extension carries the direction ("inbound"/"outbound").
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "messageID",
    "msgBoxEntryTimeFrom",
    "msgBoxEntryTimeTo",
    "extension"
})
@XmlRootElement(name = "MsgSelector")
public class MsgSelector {

    // Uses the CXF WS-Addressing type, so each ID is an AttributedURIType holding the URI string;
    // there is no setter, only the live list.
    @XmlElement(name = "MessageID", namespace = "http://www.w3.org/2005/08/addressing")
    protected List<AttributedURIType> messageID;
    // Lower bound of the entry time range; pair it with msgBoxEntryTimeTo to select by time
    // instead of by ID.
    @XmlElement(name = "MsgBoxEntryTimeFrom")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar msgBoxEntryTimeFrom;
    @XmlElement(name = "MsgBoxEntryTimeTo")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar msgBoxEntryTimeTo;
    @XmlElement(name = "Extension")
    protected String extension;
    // Boolean rather than boolean: null leaves the attribute out entirely, which differs from
    // writing false.
    @XmlAttribute(name = "newEntry")
    protected Boolean newEntry;

    /**
     * Live list, created on first access; add entries through it.
     */
    public List<AttributedURIType> getMessageID() {
        if (messageID == null) {
            messageID = new ArrayList<AttributedURIType>();
        }
        return this.messageID;
    }

    public XMLGregorianCalendar getMsgBoxEntryTimeFrom() {
        return msgBoxEntryTimeFrom;
    }

    public void setMsgBoxEntryTimeFrom(XMLGregorianCalendar value) {
        this.msgBoxEntryTimeFrom = value;
    }

    public XMLGregorianCalendar getMsgBoxEntryTimeTo() {
        return msgBoxEntryTimeTo;
    }

    public void setMsgBoxEntryTimeTo(XMLGregorianCalendar value) {
        this.msgBoxEntryTimeTo = value;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String value) {
        this.extension = value;
    }

    // Returns null when the attribute was absent, so unboxing straight into a boolean throws
    // NullPointerException.
    public Boolean isNewEntry() {
        return newEntry;
    }

    public void setNewEntry(Boolean value) {
        this.newEntry = value;
    }

}
