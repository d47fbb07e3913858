package de.pelvodor.soap;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the de.pelvodor.soap package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * This namespace has no elementFormDefault in package-info. Local elements of this package are
     * therefore unqualified.
     */
    private final static QName _IdentityToken_QNAME = new QName("http://pelvodor.de/soap", "IdentityToken");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: de.pelvodor.soap
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link MsgBoxDeleteRequest }
     * 
     */
    public MsgBoxDeleteRequest createMsgBoxDeleteRequest() {
        // The instance starts with msgPart null, so getMsgPart returns "Envelope" until it is set.
        return new MsgBoxDeleteRequest();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@code byte[]}{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://pelvodor.de/soap", name = "IdentityToken")
    public JAXBElement<byte[]> createIdentityToken(byte[] value) {
        // The cast is a no-op. The byte array is marshalled as base64Binary content by JAXB's
        // default mapping for byte[]; the null scope makes IdentityToken a global element.
        return new JAXBElement<byte[]>(_IdentityToken_QNAME, byte[].class, null, ((byte[]) value));
    }

}
