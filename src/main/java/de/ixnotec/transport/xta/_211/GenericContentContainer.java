package de.ixnotec.transport.xta._211;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the anonymous type of the GenericContentContainer element: the body of a
 * fetched or sent message, holding the message bytes in ContentContainer/Message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "contentContainer"
})
@XmlRootElement(name = "GenericContentContainer")
public class GenericContentContainer {

    // The element is optional. It is null when absent, so callers must check it before calling
    // getMessage.
    @XmlElement(name = "ContentContainer")
    protected GenericContentContainer.ContentContainer contentContainer;

    public GenericContentContainer.ContentContainer getContentContainer() {
        return contentContainer;
    }

    public void setContentContainer(GenericContentContainer.ContentContainer value) {
        this.contentContainer = value;
    }


    /**
     * <p>Java class for the anonymous type of the ContentContainer element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "message"
    })
    public static class ContentContainer {

        // "required" only shapes the schema. Message stays null if the element is missing on
        // unmarshalling.
        @XmlElement(name = "Message", required = true)
        protected ContentType message;

        public ContentType getMessage() {
            return message;
        }

        public void setMessage(ContentType value) {
            this.message = value;
        }

    }

}
