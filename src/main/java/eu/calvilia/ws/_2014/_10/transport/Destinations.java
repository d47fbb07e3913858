/*
 * Holds the single Reader party that a message is addressed to; MessageMetaData carries it as its
 * Destinations part.
 */
package eu.calvilia.ws._2014._10.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the anonymous type of the Destinations element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "reader"
})
@XmlRootElement(name = "Destinations")
public class Destinations {

    // The reader is marked required for the schema, but the setter does no checks, so a caller
    // must fill it before the object is sent.
    @XmlElement(name = "Reader", required = true)
    protected PartyType reader;

    public PartyType getReader() {
        return reader;
    }

    public void setReader(PartyType value) {
        this.reader = value;
    }

}
