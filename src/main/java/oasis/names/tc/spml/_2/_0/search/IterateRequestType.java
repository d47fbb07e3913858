package oasis.names.tc.spml._2._0.search;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oasis.names.tc.spml._2._0.RequestType;

/**
 * Type which describes the iterate request operation of spml file. This
 * takes the iterator object generated during the spml:SearchRequestType
 * and returns the iterator io and resultset.
 * 
 * <p/>Java class for IterateRequestType complex type.
 * 
 * <p/>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="IterateRequestType">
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
@XmlType(name = "IterateRequestType", propOrder = "iterator")
public class IterateRequestType extends RequestType
{

    /**
     * Required by the schema, but a null field still marshals; the flag is not validated when
     * setting.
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
        // Returns null until setIterator is called or the element is unmarshalled.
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
        // Keeps the caller's reference as is, so later changes to that iterator show up in this
        // request.
        this.iterator = value;
    }

}
