package eu.calvilia.ws._2014._10.transport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the anonymous type of the MessageProperties element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "property"
})
@XmlRootElement(name = "MessageProperties")
public class MessageProperties {

    // For a list, required means at least one Property in the schema. An empty list still
    // marshals, but writes no Property element.
    @XmlElement(name = "Property", required = true)
    protected List<PropertyType> property;

    /**
     * Live list, created on first access; add entries through it.
     */
    public List<PropertyType> getProperty() {
        if (property == null) {
            property = new ArrayList<PropertyType>();
        }
        return this.property;
    }

}
