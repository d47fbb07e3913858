/*
 * Identifies a PSO by a single string ID held as an XML attribute.
 */
package oasis.names.tc.spml._2._0;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PSOIdentifierType")
public class PSOIdentifierType extends ExtensibleType
{

    /**
     * The field is named id, but the attribute is ID, and the accessors getID and setID follow the
     * attribute's name.
     */
    @XmlAttribute(name = "ID")
    protected String id;

    public String getID() {
        return id;
    }

    public void setID(String value) {
        this.id = value;
    }

}
