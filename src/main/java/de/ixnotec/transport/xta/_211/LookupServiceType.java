/*
 * JAXB binding for an XTA lookup request body: a service type string and a reader party,
 * marshalled as ServiceType then Reader in propOrder sequence.
 */
package de.ixnotec.transport.xta._211;

import eu.calvilia.ws._2014._10.transport.PartyType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LookupServiceType complex type: asks whether a reader accepts a service type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LookupServiceType", propOrder = {
    "serviceType",
    "reader"
})
public class LookupServiceType {

    // Required by the schema but not checked here; set both before marshalling.
    @XmlElement(name = "ServiceType", required = true)
    protected String serviceType;
    @XmlElement(name = "Reader", required = true)
    protected PartyType reader;

    public void setServiceType(String value) {
        this.serviceType = value;
    }

    public void setReader(PartyType value) {
        this.reader = value;
    }

}
