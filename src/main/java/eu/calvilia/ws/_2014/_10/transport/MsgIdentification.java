/*
 * Wraps the WS-Addressing MessageID of a transport message in its own element. The identifier is
 * the CXF AttributedURIType, so its URI and any extra attributes come from that class.
 */
package eu.calvilia.ws._2014._10.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.cxf.ws.addressing.AttributedURIType;

/**
 * <p>Java class for the anonymous type of the MsgIdentification element (wsa:MessageID).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "messageID"
})
@XmlRootElement(name = "MsgIdentification")
public class MsgIdentification {

    // The namespace is set explicitly because the package default would put MessageID in the
    // transport namespace instead of the addressing one.
    @XmlElement(name = "MessageID", namespace = "http://www.w3.org/2005/08/addressing", required = true)
    protected AttributedURIType messageID;

    public AttributedURIType getMessageID() {
        return messageID;
    }

    public void setMessageID(AttributedURIType value) {
        this.messageID = value;
    }

}
