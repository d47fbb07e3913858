package eu.calvilia.ws._2014._10.transport;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the eu.calvilia.ws._2014._10.transport package.
 */
@XmlRegistry
public class ObjectFactory {

    // The Author element is sent as a SOAP header of every message-box and management call.
    private final static QName _Author_QNAME = new QName("http://www.calvilia.eu/ws/2014/10/transport", "Author");

    public ObjectFactory() {
    }

    public PartyType createPartyType() {
        return new PartyType();
    }

    @XmlElementDecl(namespace = "http://www.calvilia.eu/ws/2014/10/transport", name = "Author")
    public JAXBElement<PartyType> createAuthor(PartyType value) {
        // A null scope makes Author a global element, so it can be marshalled on its own, as a
        // SOAP header must be. The QName has to match the XmlElementDecl above.
        return new JAXBElement<PartyType>(_Author_QNAME, PartyType.class, null, value);
    }

}
