/*
 * A single key/value entry of MessageProperties. The key is a KeyCodeType that wraps its code, and
 * the value is a plain string.
 */
package eu.calvilia.ws._2014._10.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PropertyType complex type: one key/value pair of the message properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyType", propOrder = {
    "key",
    "value"
})
public class PropertyType {

    // propOrder writes Key before Value, and both are required by the schema, though the setters
    // accept null.
    @XmlElement(name = "Key", required = true)
    protected KeyCodeType key;
    // The value is not checked against the key.
    @XmlElement(name = "Value", required = true)
    protected String value;

    public KeyCodeType getKey() {
        return key;
    }

    public void setKey(KeyCodeType value) {
        this.key = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
