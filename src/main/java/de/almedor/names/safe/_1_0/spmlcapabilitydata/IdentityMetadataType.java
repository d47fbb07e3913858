package de.almedor.names.safe._1_0.spmlcapabilitydata;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import oasis.names.tc.spml._2._0.ExtensibleType;

/**
 * <p>Java class for IdentityMetadataType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentityMetadataType", propOrder = {
    "transactionID",
    "identityStatusCode"
})
public class IdentityMetadataType
    extends ExtensibleType
{

    // Maps to the TransactionID element. It is a BigInteger, so values beyond the long range
    // survive unmarshalling unchanged.
    @XmlElement(name = "TransactionID")
    protected BigInteger transactionID;
    // The schema type is string, so the element carries the enum's lowercase value text, such as
    // "active", rather than the Java constant name.
    @XmlElement(name = "IdentityStatusCode")
    @XmlSchemaType(name = "string")
    protected IdentityStatusCodeType identityStatusCode;

    /**
     * Gets the value of the transactionID property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getTransactionID() {
        // Null when the element was absent from the parsed XML. There is no default value.
        return transactionID;
    }

    /**
     * Sets the value of the transactionID property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setTransactionID(BigInteger value) {
        // Passing null drops the TransactionID element from the marshalled output.
        this.transactionID = value;
    }

    /**
     * Gets the value of the identityStatusCode property.
     * 
     * @return
     *     possible object is
     *     {@link IdentityStatusCodeType }
     *     
     */
    public IdentityStatusCodeType getIdentityStatusCode() {
        // Null when IdentityStatusCode was absent, or when JAXB could not match the text to an
        // @XmlEnumValue.
        return identityStatusCode;
    }

    /**
     * Sets the value of the identityStatusCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link IdentityStatusCodeType }
     *     
     */
    public void setIdentityStatusCode(IdentityStatusCodeType value) {
        // Null omits the element on marshalling.
        this.identityStatusCode = value;
    }

}
