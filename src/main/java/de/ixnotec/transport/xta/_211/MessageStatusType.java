package de.ixnotec.transport.xta._211;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Status, Fehler, Warnung und Information in Zusammenhang mit der Nachricht
 * 
 * <p>Java class for MessageStatusType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MessageStatusType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Status" type="{http://www.w3.org/2001/XMLSchema}integer"/>
 *         &lt;element name="ErrorList" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Error" type="{http://ixnotec.de/transport/xta/211}RecordType" maxOccurs="unbounded"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="WarnList" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Warning" type="{http://ixnotec.de/transport/xta/211}RecordType" maxOccurs="unbounded"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="InfoList" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Info" type="{http://ixnotec.de/transport/xta/211}RecordType" maxOccurs="unbounded"/>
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
@XmlType(name = "MessageStatusType", propOrder = {
    "status",
    "errorList",
    "warnList",
    "infoList"
})
public class MessageStatusType {

    // Status is the only required element; marshalling a null status gives output that breaks the
    // schema.
    @XmlElement(name = "Status", required = true)
    protected BigInteger status;
    // Optional list; null means the ErrorList element is left out, not that an empty list is
    // written.
    @XmlElement(name = "ErrorList")
    protected MessageStatusType.ErrorList errorList;
    // Optional; null leaves the WarnList element out of the output.
    @XmlElement(name = "WarnList")
    protected MessageStatusType.WarnList warnList;
    // Optional; null leaves the InfoList element out of the output.
    @XmlElement(name = "InfoList")
    protected MessageStatusType.InfoList infoList;

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getStatus() {
        // Can be null on an instance built in code until setStatus is called.
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setStatus(BigInteger value) {
        // BigInteger keeps the xs:integer range unbounded, so large status codes are not cut down.
        this.status = value;
    }

    /**
     * Gets the value of the errorList property.
     * 
     * @return
     *     possible object is
     *     {@link MessageStatusType.ErrorList }
     *     
     */
    public MessageStatusType.ErrorList getErrorList() {
        // Returns null when the response had no ErrorList; check for null before calling getError.
        return errorList;
    }

    /**
     * Sets the value of the errorList property.
     * 
     * @param value
     *     allowed object is
     *     {@link MessageStatusType.ErrorList }
     *     
     */
    public void setErrorList(MessageStatusType.ErrorList value) {
        // Passing null removes the ErrorList element from the next marshalled output.
        this.errorList = value;
    }

    /**
     * Gets the value of the warnList property.
     * 
     * @return
     *     possible object is
     *     {@link MessageStatusType.WarnList }
     *     
     */
    public MessageStatusType.WarnList getWarnList() {
        return warnList;
    }

    /**
     * Sets the value of the warnList property.
     * 
     * @param value
     *     allowed object is
     *     {@link MessageStatusType.WarnList }
     *     
     */
    public void setWarnList(MessageStatusType.WarnList value) {
        this.warnList = value;
    }

    /**
     * Gets the value of the infoList property.
     * 
     * @return
     *     possible object is
     *     {@link MessageStatusType.InfoList }
     *     
     */
    public MessageStatusType.InfoList getInfoList() {
        return infoList;
    }

    /**
     * Sets the value of the infoList property.
     * 
     * @param value
     *     allowed object is
     *     {@link MessageStatusType.InfoList }
     *     
     */
    public void setInfoList(MessageStatusType.InfoList value) {
        this.infoList = value;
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
     *         &lt;element name="Error" type="{http://ixnotec.de/transport/xta/211}RecordType" maxOccurs="unbounded"/>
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
        "error"
    })
    public static class ErrorList {

        // The schema asks for at least one Error whenever ErrorList is present; an empty list here
        // breaks that rule.
        @XmlElement(name = "Error")
        protected List<RecordType> error;

        /**
         * Gets the value of the error property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the error property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getError().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link RecordType }
         * 
         * 
         */
        public List<RecordType> getError() {
            // Created on first access so that callers never get null; calling this on an
            // unmarshalled object with no entries still leaves an empty list behind.
            if (error == null) {
                error = new ArrayList<>();
            }
            // Returns the live list, so changes made by the caller change this object directly.
            return this.error;
        }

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
     *         &lt;element name="Info" type="{http://ixnotec.de/transport/xta/211}RecordType" maxOccurs="unbounded"/>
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
        "info"
    })
    public static class InfoList {

        // The schema asks for at least one Info whenever InfoList is present.
        @XmlElement(name = "Info")
        protected List<RecordType> info;

        /**
         * Gets the value of the info property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the info property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getInfo().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link RecordType }
         * 
         * 
         */
        public List<RecordType> getInfo() {
            // Created on first access so that callers never need a null check.
            if (info == null) {
                info = new ArrayList<>();
            }
            // The live list is returned, not a copy.
            return this.info;
        }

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
     *         &lt;element name="Warning" type="{http://ixnotec.de/transport/xta/211}RecordType" maxOccurs="unbounded"/>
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
        "warning"
    })
    public static class WarnList {

        // The schema asks for at least one Warning whenever WarnList is present.
        @XmlElement(name = "Warning")
        protected List<RecordType> warning;

        /**
         * Gets the value of the warning property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the warning property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getWarning().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link RecordType }
         * 
         * 
         */
        public List<RecordType> getWarning() {
            // Created on first access so that callers never need a null check.
            if (warning == null) {
                warning = new ArrayList<>();
            }
            // The live list is returned, not a copy.
            return this.warning;
        }

    }

}
