package eu.calvilia.ws._2008._05.transport;

import eu.calvilia.ws._2014._10.transport.MessageMetaData;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MsgStatusListType complex type: zero or more 2014/10 MessageMetaData entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MsgStatusListType", propOrder = {
    "messageMetaData"
})
public class MsgStatusListType {

    // Entries are 2014/10 MessageMetaData inside a 2008/05 list, so the namespace is required.
    // With the wrong namespace, JAXB skips unknown elements and the list comes back empty without
    // an error.
    @XmlElement(name = "MessageMetaData", namespace = "http://www.calvilia.eu/ws/2014/10/transport")
    protected List<MessageMetaData> messageMetaData;

    /**
     * Live list, created on first access; empty when the response had no entries.
     */
    public List<MessageMetaData> getMessageMetaData() {
        // Created lazily so that callers never see null.
        if (messageMetaData == null) {
            messageMetaData = new ArrayList<MessageMetaData>();
        }
        return this.messageMetaData;
    }

}
