package de.ixnotec.transport.xta._211;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LookupServiceResultType complex type (entry of a LookupServiceResponse). No
 * content is read or written by the project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LookupServiceResultType")
public class LookupServiceResultType {


    /**
     * <p>Java class for the anonymous type of the ServiceParameter element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ServiceParameter {

    }

}
