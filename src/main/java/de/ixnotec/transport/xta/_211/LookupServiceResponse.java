package de.ixnotec.transport.xta._211;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="LookupServiceResultList">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="LookupServiceResult" type="{http://ixnotec.de/transport/xta/211}LookupServiceResultType" maxOccurs="unbounded" nillable="true"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "lookupServiceResultList"
})
@XmlRootElement(name = "LookupServiceResponse")
public class LookupServiceResponse {

    // The schema requires exactly one result list wrapper, but it is not created lazily. The
    // getter therefore returns null until a value is set or unmarshalled, so check for null before
    // calling getLookupServiceResult on it.
    @XmlElement(name = "LookupServiceResultList", required = true)
    protected LookupServiceResultList lookupServiceResultList;

    /**
     * Gets the value of the lookupServiceResultList property.
     * 
     * @return
     *     possible object is
     *     {@link LookupServiceResultList }
     *     
     */
    public LookupServiceResultList getLookupServiceResultList() {
        return lookupServiceResultList;
    }

    /**
     * Sets the value of the lookupServiceResultList property.
     * 
     * @param value
     *     allowed object is
     *     {@link LookupServiceResultList }
     *     
     */
    public void setLookupServiceResultList(LookupServiceResultList value) {
        this.lookupServiceResultList = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="LookupServiceResult" type="{http://ixnotec.de/transport/xta/211}LookupServiceResultType" maxOccurs="unbounded" nillable="true"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "lookupServiceResult"
    })
    public static class LookupServiceResultList {

        // The field is nillable, so a null entry in the list is marshalled as an xsi:nil element
        // instead of being left out. That keeps the position of each result, which may matter for
        // matching results to the requests sent.
        @XmlElement(name = "LookupServiceResult", required = true, nillable = true)
        protected List<LookupServiceResultType> lookupServiceResult;

        /**
         * Gets the value of the lookupServiceResult property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the lookupServiceResult property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getLookupServiceResult().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link LookupServiceResultType }
         * 
         * 
         */
        public List<LookupServiceResultType> getLookupServiceResult() {
            // The list is created lazily so callers always get a non-null list; on an unmarshalled
            // response with no results it is simply empty.
            if (lookupServiceResult == null) {
                lookupServiceResult = new ArrayList<LookupServiceResultType>();
            }
            // The live list is returned, so changes made through it alter this response object.
            return this.lookupServiceResult;
        }

    }

}
