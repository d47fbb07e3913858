/*
 * Holds the single Author party of a message; MessageMetaData carries it as its Originators part.
 */
package eu.calvilia.ws._2014._10.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the anonymous type of the Originators element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "author"
})
@XmlRootElement(name = "Originators")
public class Originators {

    // The Author element is required by the schema, but a null value can still be set here without
    // error.
    @XmlElement(name = "Author", required = true)
    protected PartyType author;

    public PartyType getAuthor() {
        return author;
    }

    public void setAuthor(PartyType value) {
        this.author = value;
    }

}
