/*
 * Carries the message type of a transport message as a KeyCodeType. MessageMetaData holds it as
 * its Qualifier part.
 */
package eu.calvilia.ws._2014._10.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the anonymous type of the Qualifier element; MessageType is a KeyCodeType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "messageType"
})
@XmlRootElement(name = "Qualifier")
public class Qualifier {

    // It is required, so the schema expects a MessageType element holding a code in every
    // Qualifier.
    @XmlElement(name = "MessageType", required = true)
    protected KeyCodeType messageType;

    public KeyCodeType getMessageType() {
        return messageType;
    }

    public void setMessageType(KeyCodeType value) {
        this.messageType = value;
    }

}
