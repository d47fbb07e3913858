package eu.calvilia.ws._2014._10.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for KeyCodeType complex type: a code out of a code list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyCodeType", propOrder = {
    "code"
})
public class KeyCodeType {

    // With no name given, the element is named after the field, code, and is qualified in the
    // package namespace.
    @XmlElement(required = true)
    protected String code;

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

}
