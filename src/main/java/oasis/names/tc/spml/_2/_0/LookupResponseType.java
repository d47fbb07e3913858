/*
 * Lookup response type: the inherited status and errorMessage, plus the PSO that was found.
 */
package oasis.names.tc.spml._2._0;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LookupResponseType", propOrder = {
    "pso"
})
public class LookupResponseType extends ResponseType
{

    // It is not annotated, so it is written as a pso element, which is null when the response
    // holds no PSO.
    protected PSOType pso;

    public PSOType getPso() {
        return pso;
    }

    public void setPso(PSOType value) {
        this.pso = value;
    }

}
