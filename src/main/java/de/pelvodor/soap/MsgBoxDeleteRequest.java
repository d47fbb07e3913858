package de.pelvodor.soap;

import eu.calvilia.ws._2008._05.transport.MsgBoxRequestType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.calvilia.eu/ws/2008/05/transport}MsgBoxRequestType">
 *       &lt;attribute name="MsgPart" type="{http://www.w3.org/2001/XMLSchema}token" fixed="Envelope" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "MsgBoxDeleteRequest")
public class MsgBoxDeleteRequest
    extends MsgBoxRequestType
{

    /**
     * The attribute is optional in the Java model. The schema fixes its value to "Envelope".
     */
    @XmlAttribute(name = "MsgPart")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String msgPart;

    /**
     * Gets the value of the msgPart property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMsgPart() {
        // An absent attribute reads as the fixed schema value "Envelope". Callers therefore never
        // see null here, though the field itself stays null and the attribute is not written on
        // marshalling.
        if (msgPart == null) {
            return "Envelope";
        } else {
            return msgPart;
        }
    }

    /**
     * Sets the value of the msgPart property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMsgPart(String value) {
        // CollapsedStringAdapter trims the value and collapses inner whitespace on unmarshalling,
        // so " Envelope " reads back as "Envelope". Setting null restores the default getter
        // result.
        this.msgPart = value;
    }

}
