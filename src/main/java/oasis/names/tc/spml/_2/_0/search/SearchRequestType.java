package oasis.names.tc.spml._2._0.search;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import oasis.names.tc.spml._2._0.RequestType;
import oasis.names.tc.spml._2._0.ReturnDataType;

/**
 * Type which describes the search request operation of spml file.
 * 
 * <p/>Java class for SearchRequestType complex type.
 * 
 * <p/>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="SearchRequestType">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:oasis:names:tc:SPML:2:0}RequestType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:oasis:names:tc:SPML:2:0:search}query"/>
 *         &lt;element name="includeDataForCapability" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="returnData" type="{urn:oasis:names:tc:SPML:2:0}returnDataType" />
 *       &lt;attribute name="maxSelect" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchRequestType", propOrder = {
        "query",
        "includeDataForCapability"
})
public class SearchRequestType extends RequestType
{

    // Also mapped by field name as an element, and it must stay first in propOrder to match the
    // schema sequence.
    protected SearchQueryType query;
    // Stays null until the getter is first called, so the element is omitted for an untouched
    // request.
    protected List<String> includeDataForCapability;
    @XmlAttribute(name = "returnData")
    protected ReturnDataType returnData;
    // Integer stands in for the schema's unsignedInt, so values above Integer.MAX_VALUE cannot be
    // held and negatives are not rejected here.
    @XmlAttribute(name = "maxSelect")
    protected Integer maxSelect;

    /**
     * Gets the value of the query property.
     * 
     * @return possible object is {@link SearchQueryType }
     * 
     */
    public SearchQueryType getQuery()
    {
        return query;
    }

    /**
     * Sets the value of the query property.
     * 
     * @param value
     *            allowed object is {@link SearchQueryType }
     * 
     */
    public void setQuery(SearchQueryType value)
    {
        this.query = value;
    }

    /**
     * Gets the value of the includeDataForCapability property.
     * 
     * <p/>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list
     * will be present inside the JAXB object. This is why there is not a
     * &lt;CODE>set&lt;/CODE> method for the includeDataForCapability
     * property.
     * 
     * <p/>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getIncludeDataForCapability().add(newItem);
     * </pre>
     * 
     * 
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getIncludeDataForCapability()
    {
	// Lazy creation means the getter never returns null, and callers add to the returned live
	// list.
	if (includeDataForCapability == null)
	{
	    includeDataForCapability = new ArrayList<String>();
	}
	return this.includeDataForCapability;
    }

    /**
     * Gets the value of the returnData property.
     * 
     * @return possible object is {@link ReturnDataType }
     * 
     */
    public ReturnDataType getReturnData()
    {
	// An absent returnData attribute reads as EVERYTHING, though the field itself stays null, so
	// marshalling still omits the attribute.
	if (returnData == null)
	{
	    return ReturnDataType.EVERYTHING;
	}
	return returnData;
    }

    /**
     * Sets the value of the returnData property.
     * 
     * @param value
     *            allowed object is {@link ReturnDataType }
     * 
     */
    public void setReturnData(ReturnDataType value)
    {
        this.returnData = value;
    }

    /**
     * Gets the value of the maxSelect property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getMaxSelect()
    {
        // Null means no limit was given; nothing here replaces it with a default.
        return maxSelect;
    }

    /**
     * Sets the value of the maxSelect property.
     * 
     * @param value
     *            allowed object is {@link Integer }
     * 
     */
    public void setMaxSelect(Integer value)
    {
        this.maxSelect = value;
    }

}
