/*
 * Binds the MessageMetaData element, which groups five required parts and one optional part of a
 * transport message: DeliveryAttributes, Originators, Destinations, MsgIdentification, Qualifier
 * and MessageProperties. Each part is its own JAXB class, and this class only holds references to
 * them through plain getters and setters. The propOrder list fixes the order in which the child
 * elements are written, whatever order the setters were called in. No setter checks its argument.
 */
package eu.calvilia.ws._2014._10.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the anonymous type of the MessageMetaData element: the out header of a fetch,
 * an entry of a status list and part of a transport report. Only MessageProperties is optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "deliveryAttributes",
    "originators",
    "destinations",
    "msgIdentification",
    "qualifier",
    "messageProperties"
})
@XmlRootElement(name = "MessageMetaData")
public class MessageMetaData {

    // The first child element written; it holds the two optional timestamps of DeliveryAttributes.
    @XmlElement(name = "DeliveryAttributes", required = true)
    protected DeliveryAttributes deliveryAttributes;
    // It wraps the Author party; the setter accepts null like the others, so the caller must make
    // sure that required parts are present.
    @XmlElement(name = "Originators", required = true)
    protected Originators originators;
    @XmlElement(name = "Destinations", required = true)
    protected Destinations destinations;
    // It wraps the wsa:MessageID, which is the only message identifier in this metadata.
    @XmlElement(name = "MsgIdentification", required = true)
    protected MsgIdentification msgIdentification;
    // It carries the message type as a KeyCodeType code.
    @XmlElement(name = "Qualifier", required = true)
    protected Qualifier qualifier;
    // It is the only child without required, so a null value here is a valid metadata object for
    // the schema.
    @XmlElement(name = "MessageProperties")
    protected MessageProperties messageProperties;

    public DeliveryAttributes getDeliveryAttributes() {
        return deliveryAttributes;
    }

    public void setDeliveryAttributes(DeliveryAttributes value) {
        this.deliveryAttributes = value;
    }

    public Originators getOriginators() {
        return originators;
    }

    public void setOriginators(Originators value) {
        this.originators = value;
    }

    public Destinations getDestinations() {
        return destinations;
    }

    public void setDestinations(Destinations value) {
        this.destinations = value;
    }

    public MsgIdentification getMsgIdentification() {
        return msgIdentification;
    }

    public void setMsgIdentification(MsgIdentification value) {
        this.msgIdentification = value;
    }

    public Qualifier getQualifier() {
        return qualifier;
    }

    public void setQualifier(Qualifier value) {
        this.qualifier = value;
    }

    public MessageProperties getMessageProperties() {
        return messageProperties;
    }

    public void setMessageProperties(MessageProperties value) {
        this.messageProperties = value;
    }

}
