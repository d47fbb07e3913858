/*
 * Common base of the SPML responses, which carries an optional error text as an element and the
 * status as an attribute. The subclasses add their own payload after errorMessage.
 */
package oasis.names.tc.spml._2._0;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseType", propOrder = {
    "errorMessage"
})
public class ResponseType extends ExtensibleType
{

    // It has no annotation, so it is mapped as an errorMessage element, which is the only entry in
    // propOrder.
    protected String errorMessage;
    // It is kept as a free string, so any status text is accepted without a check against a list
    // of values.
    @XmlAttribute(name = "status")
    protected String status;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

}
