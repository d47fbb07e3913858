package eu.calvilia.ws._2008._05.transport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Container für zu prüfende Zertifikate
 * 
 * 
 * <p>
 * Java class for X509TokenContainerType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="X509TokenContainerType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.calvilia.eu/ws/2008/05/transport}X509TokenInfo" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="validateCompleted" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "X509TokenContainerType", propOrder = {
    "x509TokenInfo"
} )
public class X509TokenContainerType
{

    // Schema requires at least one entry (maxOccurs unbounded, no minOccurs 0), yet the list may
    // be empty in memory; callers must add an entry before sending.
    @XmlElement( name = "X509TokenInfo", required = true )
    protected List< X509TokenInfo > x509TokenInfo;
    @XmlAttribute( name = "validateCompleted" )
    protected Boolean validateCompleted;

    /**
     * Gets the value of the x509TokenInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be
     * present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the x509TokenInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getX509TokenInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link X509TokenInfo }
     * 
     * 
     */
    public List< X509TokenInfo > getX509TokenInfo()
    {
        // The list is created lazily, so the getter never returns null and entries are added
        // through the returned live list.
        if ( this.x509TokenInfo == null )
        {
            this.x509TokenInfo = new ArrayList< X509TokenInfo >();
        }
        return this.x509TokenInfo;
    }

    /**
     * Gets the value of the validateCompleted property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public boolean isValidateCompleted()
    {
        // A missing validateCompleted attribute reads as false, the same as an explicit false.
        if ( this.validateCompleted == null )
        {
            return false;
        }
        else
        {
            return this.validateCompleted;
        }
    }

    /**
     * Sets the value of the validateCompleted property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setValidateCompleted( final Boolean value )
    {
        // Null removes the attribute when marshalled.
        this.validateCompleted = value;
    }

}
