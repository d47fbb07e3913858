/*
 * Names one party, an author or a reader, through an optional PartyIdentifierType. It is used by
 * both Originators and Destinations.
 */
package eu.calvilia.ws._2014._10.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PartyType complex type: identifies an author or reader.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyType", propOrder = {
    "identifier"
})
public class PartyType {

    // Unlike most fields in this package, it is not required, so getIdentifier may return null
    // even on a valid party.
    @XmlElement(name = "Identifier")
    protected PartyIdentifierType identifier;

    public PartyIdentifierType getIdentifier() {
        return identifier;
    }

    public void setIdentifier(PartyIdentifierType value) {
        this.identifier = value;
    }

}
