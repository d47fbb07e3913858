package oasis.names.tc.spml._2._0.search;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import oasis.names.tc.spml._2._0.ExtensibleType;
import oasis.names.tc.spml._2._0.PSOIdentifierType;

/**
 * Type which describes the search request operation of spml file. The
 * basePsoID is the basePsoID node for search request and the targetID is
 * the identifier of the target system that is to perform search. The
 * scope attribute is the scope of search.
 * 
 * <p/>Java class for SearchQueryType complex type.
 * 
 * <p/>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="SearchQueryType">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:oasis:names:tc:SPML:2:0}ExtensibleType">
 *       &lt;sequence>
 *         &lt;element name="basePsoID" type="{urn:oasis:names:tc:SPML:2:0}PSOIdentifierType"/>
 *       &lt;/sequence>
 *       &lt;attribute name="targetID" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="scope" type="{urn:oasis:names:tc:SPML:2:0:search}scopeType" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchQueryType", propOrder = {
        "basePsoID"
})
public class SearchQueryType extends ExtensibleType
{

    // Has no XmlElement annotation, so with FIELD access it still maps to an element named
    // basePsoID, not required. propOrder lists only this field because attributes are unordered.
    protected PSOIdentifierType basePsoID;
    // Mapped as an attribute, so it is left out of propOrder; adding it there would make JAXB
    // reject the class.
    @XmlAttribute(name = "targetID")
    protected String targetID;
    @XmlAttribute(name = "scope")
    protected ScopeType scope;

    // Null when the attribute was absent; no default scope is supplied here, unlike returnData in
    // SearchRequestType.
    public ScopeType getScope()
    {
        return scope;
    }

    public void setScope(ScopeType value)
    {
        this.scope = value;
    }

    /**
     * Gets the value of the basePsoID property.
     * 
     * @return possible object is {@link PSOIdentifierType }
     * 
     */
    public PSOIdentifierType getBasePsoID()
    {
        return basePsoID;
    }

    /**
     * Sets the value of the basePsoID property.
     * 
     * @param value
     *            allowed object is {@link PSOIdentifierType }
     * 
     */
    public void setBasePsoID(PSOIdentifierType value)
    {
        // Accepts null, which omits the basePsoID element on output.
        this.basePsoID = value;
    }

    /**
     * Gets the value of the targetID property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getTargetID()
    {
        return targetID;
    }

    /**
     * Sets the value of the targetID property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setTargetID(String value)
    {
        // Null omits the targetID attribute when marshalling.
        this.targetID = value;
    }

}
