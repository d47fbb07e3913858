package oasis.names.tc.spml._2._0.search;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oasis.names.tc.spml._2._0.RequestType;

/**
 * Type which describes the close request operation of spml file. This
 * request closes the iterator object and the iterator io during the
 * spml:IterateRequestType.
 * 
 * <p/>Java class for CloseIteratorRequestType complex type.
 * 
 * <p/>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="CloseIteratorRequestType">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:oasis:names:tc:SPML:2:0}RequestType">
 *       &lt;sequence>
 *         &lt;element name="iterator" type="{urn:oasis:names:tc:SPML:2:0:search}ResultsIteratorType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CloseIteratorRequestType", propOrder = "iterator")
public class CloseIteratorRequestType extends RequestType
{

    /**
     * Required in the schema, so JAXB writes an iterator element even when the field is null. Only
     * the marshaller reads this flag; nothing here checks it at construction.
     */
    @XmlElement(required = true)
    protected ResultsIteratorType iterator;

    /**
     * Gets the value of the iterator property.
     * 
     * @return possible object is {@link ResultsIteratorType }
     * 
     */
    public ResultsIteratorType getIterator()
    {
        // May return null on a request built in code, since no setter call or default is enforced.
        return iterator;
    }

    /**
     * Sets the value of the iterator property.
     * 
     * @param value
     *            allowed object is {@link ResultsIteratorType }
     * 
     */
    public void setIterator(ResultsIteratorType value)
    {
        // Stores the reference as given, with no copy and no null check; the same iterator passed
        // to an IterateRequestType is shared by both.
        this.iterator = value;
    }

}
