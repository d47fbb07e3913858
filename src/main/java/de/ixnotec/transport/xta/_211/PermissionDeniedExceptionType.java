package de.ixnotec.transport.xta._211;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Wird bei einer fehlenden Berechtigung geworfen.
 * 
 * <p>
 * Java class for PermissionDeniedExceptionType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PermissionDeniedExceptionType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://ixnotec.de/transport/xta/211}ExceptionType"&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PermissionDeniedExceptionType")
public class PermissionDeniedExceptionType extends ExceptionType {

}
