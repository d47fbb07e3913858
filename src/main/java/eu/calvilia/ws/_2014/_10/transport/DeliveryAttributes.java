package eu.calvilia.ws._2014._10.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for the anonymous type of the DeliveryAttributes element. Origin is the send time
 * of the author, InitialFetch the first fetch by the reader; both are optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "origin",
    "initialFetch"
})
@XmlRootElement(name = "DeliveryAttributes")
public class DeliveryAttributes {

    // Not required, so the field stays null when Origin is absent, and a null value writes no
    // element. Code reading the send time has to handle null.
    @XmlElement(name = "Origin")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar origin;
    // Also optional. Null means no InitialFetch element was present.
    @XmlElement(name = "InitialFetch")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar initialFetch;

    public XMLGregorianCalendar getOrigin() {
        return origin;
    }

    public void setOrigin(XMLGregorianCalendar value) {
        this.origin = value;
    }

    public XMLGregorianCalendar getInitialFetch() {
        return initialFetch;
    }

    public void setInitialFetch(XMLGregorianCalendar value) {
        this.initialFetch = value;
    }

}
