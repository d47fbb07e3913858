/*
 * Lookup request type that carries only the identifier of the PSO to look up.
 */
package oasis.names.tc.spml._2._0;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LookupRequestType", propOrder = {
    "psoID"
})
public class LookupRequestType extends RequestType
{

    // With no XmlElement on it, the field name psoID becomes the element name, which is qualified
    // in the SPML namespace.
    protected PSOIdentifierType psoID;

    public PSOIdentifierType getPsoID() {
        return psoID;
    }

    public void setPsoID(PSOIdentifierType value) {
        this.psoID = value;
    }

}
