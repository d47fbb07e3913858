/*
 * Maps a party identifier that is written as element text with three optional string attributes.
 * The identifier itself goes in the text, and type, category and name become attributes on the
 * same element. All four values are free strings, and no check or default is applied.
 */
package eu.calvilia.ws._2014._10.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for PartyIdentifierType complex type: simpleContent string with the attributes
 * type, category and name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyIdentifierType", propOrder = {
    "value"
})
public class PartyIdentifierType {

    // With XmlValue, JAXB allows no other element-mapped fields in this class, so every other
    // field must stay an attribute.
    @XmlValue
    protected String value;
    // The attributes carry no required flag, so a null value leaves the attribute out.
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "category")
    protected String category;
    @XmlAttribute(name = "name")
    protected String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String value) {
        this.category = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
