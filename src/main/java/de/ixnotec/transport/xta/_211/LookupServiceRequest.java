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
 *         &lt;element name="LookupServiceRequestList" maxOccurs="unbounded">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="LookupService" type="{http://ixnotec.de/transport/xta/211}LookupServiceType"/>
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
    "lookupServiceRequestList"
})
@XmlRootElement(name = "LookupServiceRequest")
public class LookupServiceRequest {

    // The schema demands at least one LookupServiceRequestList entry and allows any number beyond
    // it. JAXB keeps the items in document order, so the order of the list matches the order of
    // the elements on the wire.
    @XmlElement(name = "LookupServiceRequestList", required = true)
    protected List<LookupServiceRequestList> lookupServiceRequestList;

    /**
     * Gets the value of the lookupServiceRequestList property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the lookupServiceRequestList property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLookupServiceRequestList().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LookupServiceRequest.LookupServiceRequestList }
     * 
     * 
     */
    public List<LookupServiceRequestList> getLookupServiceRequestList() {
        // The list is created lazily, so this getter never returns null, even before anything has
        // been added or unmarshalled. An empty list still breaks the schema's minimum of one
        // entry.
        if (lookupServiceRequestList == null) {
            lookupServiceRequestList = new ArrayList<LookupServiceRequestList>();
        }
        // The live list is returned, not a copy, so callers add entries through it; no setter
        // exists for this reason.
        return this.lookupServiceRequestList;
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
     *         &lt;element name="LookupService" type="{http://ixnotec.de/transport/xta/211}LookupServiceType"/>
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
        "lookupService"
    })
    public static class LookupServiceRequestList {

        // Each list entry wraps exactly one LookupService; the schema requires it, but the setter
        // does not enforce it.
        @XmlElement(name = "LookupService", required = true)
        protected LookupServiceType lookupService;

        /**
         * Gets the value of the lookupService property.
         * 
         * @return
         *     possible object is
         *     {@link LookupServiceType }
         *     
         */
        public LookupServiceType getLookupService() {
            // Returns null when no LookupService has been set.
            return lookupService;
        }

        /**
         * Sets the value of the lookupService property.
         * 
         * @param value
         *     allowed object is
         *     {@link LookupServiceType }
         *     
         */
        public void setLookupService(LookupServiceType value) {
            this.lookupService = value;
        }

    }

}
