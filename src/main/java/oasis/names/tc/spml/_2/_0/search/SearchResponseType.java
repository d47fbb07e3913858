/*
 * Search response that adds a list of found PSOs to the inherited status and errorMessage.
 */
package oasis.names.tc.spml._2._0.search;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oasis.names.tc.spml._2._0.PSOType;
import oasis.names.tc.spml._2._0.ResponseType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchResponseType", propOrder = {
    "pso"
})
public class SearchResponseType extends ResponseType
{

    // The pso elements are bound in the core SPML namespace and not in this search package's
    // namespace.
    @XmlElement(namespace = "urn:oasis:names:tc:SPML:2:0")
    protected List<PSOType> pso;

    // The list is created on first call, so the method never returns null, and callers add entries
    // to the returned list directly.
    public List<PSOType> getPso() {
        if (pso == null) {
            pso = new ArrayList<PSOType>();
        }
        return this.pso;
    }

}
