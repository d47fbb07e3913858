package de.ixnotec.transport.xta._211;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IsServiceAvailableValueType complex type: the availability answer of a service lookup. No content is read or written
 * by the project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IsServiceAvailableValueType")
public class IsServiceAvailableValueType {

}
