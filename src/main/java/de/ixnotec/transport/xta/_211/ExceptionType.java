package de.ixnotec.transport.xta._211;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ExceptionType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ExceptionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="errorCode" type="{http://ixnotec.de/transport/xta/211}Code.Fehlernummer"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExceptionType", propOrder = {
    "errorCode"
})
@XmlSeeAlso({
    // Lists the subtypes so JAXB knows them when binding ExceptionType; a fault detail of any of
    // these types can then be marshalled or unmarshalled through this base class.
    CancelDeniedExceptionType.class,
    InvalidMessageIDExceptionType.class,
    MessageSchemaViolationExceptionType.class,
    MessageVirusDetectionExceptionType.class,
    ParameterIsNotValidExceptionType.class,
    PermissionDeniedExceptionType.class,
    SyncAsyncExceptionType.class,
    XTAWSTechnicalProblemExceptionType.class
})
public class ExceptionType {

    // The schema requires errorCode, but the setter takes null without complaint; a null value
    // yields a fault detail that breaks the schema's rule.
    @XmlElement(required = true)
    protected CodeFehlernummer errorCode;

    /**
     * Gets the value of the errorCode property.
     * 
     * @return
     *     possible object is
     *     {@link CodeFehlernummer }
     *     
     */
    public CodeFehlernummer getErrorCode() {
        // Returns null until an error code has been set or unmarshalled.
        return errorCode;
    }

    /**
     * Sets the value of the errorCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link CodeFehlernummer }
     *     
     */
    public void setErrorCode(CodeFehlernummer value) {
        this.errorCode = value;
    }

}
