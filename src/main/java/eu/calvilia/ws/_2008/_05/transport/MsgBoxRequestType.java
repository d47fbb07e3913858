package eu.calvilia.ws._2008._05.transport;

import de.pelvodor.soap.MsgBoxDeleteRequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Basistyp für alle Requests an die MsgBox
 * 
 * 
 * <p>
 * Java class for MsgBoxRequestType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MsgBoxRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.calvilia.eu/ws/2008/05/transport}MsgSelector" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "MsgBoxRequestType", propOrder = {
    "msgSelector"
} )
@XmlSeeAlso( { MsgBoxStatusListRequestType.class, MsgBoxDeleteRequest.class, MsgBoxFetchRequest.class } )
public class MsgBoxRequestType
{

    // Optional element (minOccurs 0); null means no selector is sent and the element is left out.
    @XmlElement( name = "MsgSelector" )
    protected MsgSelector msgSelector;

    /**
     * Gets the value of the msgSelector property.
     * 
     * @return possible object is {@link MsgSelector }
     * 
     */
    public MsgSelector getMsgSelector()
    {
        // Returns null when no selector was set or unmarshalled.
        return this.msgSelector;
    }

    /**
     * Sets the value of the msgSelector property.
     * 
     * @param value allowed object is {@link MsgSelector }
     * 
     */
    public void setMsgSelector( final MsgSelector value )
    {
        // Passing null removes the MsgSelector element from the marshalled request.
        this.msgSelector = value;
    }

}
