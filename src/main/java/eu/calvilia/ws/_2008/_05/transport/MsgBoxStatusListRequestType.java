package eu.calvilia.ws._2008._05.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MsgBoxStatusListRequestType complex type; ListForm names the form of the list
 * items (e.g. "MessageMetaData").
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MsgBoxStatusListRequestType")
public class MsgBoxStatusListRequestType
    extends MsgBoxRequestType
{

    /**
     * Optional attribute; a null value leaves ListForm out of the request.
     */
    @XmlAttribute(name = "ListForm")
    protected String listForm;

    public String getListForm() {
        return listForm;
    }

    public void setListForm(String value) {
        this.listForm = value;
    }

}
