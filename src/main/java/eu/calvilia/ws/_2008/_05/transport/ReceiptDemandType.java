package eu.calvilia.ws._2008._05.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import org.apache.cxf.ws.addressing.EndpointReferenceType;

/**
 * 
 * Ausprägung einer Quittungsanforderung
 * 
 * 
 * <p>
 * Java class for ReceiptDemandType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ReceiptDemandType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.w3.org/2005/08/addressing}ReplyTo"/>
 *       &lt;/sequence>
 *       &lt;attribute name="qualTSPForReceipt" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="echoRequest" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ReceiptDemandType", propOrder = {
    "replyTo"
} )
@XmlSeeAlso( { DeliveryReceiptDemandType.class, ReceptionReceiptDemandType.class } )
public class ReceiptDemandType
{

    // Required in the schema, but nothing here enforces it; a null value still has to be prevented
    // by the caller before marshalling.
    @XmlElement( name = "ReplyTo", namespace = "http://www.w3.org/2005/08/addressing", required = true )
    protected EndpointReferenceType replyTo;
    // Kept as a Boolean so an absent attribute (null) can be told apart from an explicit false.
    @XmlAttribute( name = "qualTSPForReceipt" )
    protected Boolean qualTSPForReceipt;
    @XmlAttribute( name = "echoRequest" )
    protected Boolean echoRequest;

    /**
     * Gets the value of the replyTo property.
     * 
     * @return possible object is {@link EndpointReferenceType }
     * 
     */
    public EndpointReferenceType getReplyTo()
    {
        return this.replyTo;
    }

    /**
     * Sets the value of the replyTo property.
     * 
     * @param value allowed object is {@link EndpointReferenceType }
     * 
     */
    public void setReplyTo( final EndpointReferenceType value )
    {
        this.replyTo = value;
    }

    /**
     * Gets the value of the qualTSPForReceipt property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public boolean isQualTSPForReceipt()
    {
        // A missing attribute is read as false, so a getter value of false does not show whether
        // the attribute was present.
        if ( this.qualTSPForReceipt == null )
        {
            return false;
        }
        else
        {
            return this.qualTSPForReceipt;
        }
    }

    /**
     * Sets the value of the qualTSPForReceipt property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setQualTSPForReceipt( final Boolean value )
    {
        // Setting null drops the attribute from the output, while isQualTSPForReceipt still
        // reports false.
        this.qualTSPForReceipt = value;
    }

    /**
     * Gets the value of the echoRequest property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public boolean isEchoRequest()
    {
        // Same default as above: an absent echoRequest attribute is treated as false.
        if ( this.echoRequest == null )
        {
            return false;
        }
        else
        {
            return this.echoRequest;
        }
    }

    /**
     * Sets the value of the echoRequest property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setEchoRequest( final Boolean value )
    {
        // Null omits the attribute on marshalling.
        this.echoRequest = value;
    }

}
