package de.ixnotec.transport.xta._211;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for ContentType complex type: simpleContent base64Binary. The DataHandler lets the
 * content arrive inline or as an MTOM attachment.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContentType", propOrder = {
    "value"
})
public class ContentType {

    // With @XmlValue, the handler is the element's text content. The MIME type lets it arrive as
    // an MTOM attachment instead of inline base64, without first holding all bytes in an array.
    @XmlValue
    @XmlMimeType("application/octet-stream")
    protected DataHandler value;

    public DataHandler getValue() {
        return value;
    }

    public void setValue(DataHandler value) {
        this.value = value;
    }

}
