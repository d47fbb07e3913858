/*
 * JAXB registry for the 2008/05 transport package; the runtime scans it to learn the package's
 * classes and global elements. Root-element classes such as MsgBoxFetchRequest and MsgSelector get
 * plain constructors. Named complex types without XmlRootElement are wrapped in JAXBElement
 * carrying the element's QName, because the bare type has no element name to marshal under.
 */
package eu.calvilia.ws._2008._05.transport;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the eu.calvilia.ws._2008._05.transport package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * All five QNames share this namespace, and it must equal the XmlElementDecl namespace on each
     * method, or marshalled names and unmarshal lookups disagree.
     */
    private final static String NS = "http://www.calvilia.eu/ws/2008/05/transport";
    private final static QName _MsgBoxStatusListRequest_QNAME = new QName(NS, "MsgBoxStatusListRequest");
    private final static QName _MsgStatusList_QNAME = new QName(NS, "MsgStatusList");
    private final static QName _MsgBoxResponse_QNAME = new QName(NS, "MsgBoxResponse");
    private final static QName _MsgBoxGetNextRequest_QNAME = new QName(NS, "MsgBoxGetNextRequest");
    private final static QName _MsgBoxCloseRequest_QNAME = new QName(NS, "MsgBoxCloseRequest");

    public ObjectFactory() {
    }

    public MsgBoxFetchRequest createMsgBoxFetchRequest() {
        return new MsgBoxFetchRequest();
    }

    public MsgSelector createMsgSelector() {
        return new MsgSelector();
    }

    /**
     * Gives only the type; wrap it with createMsgBoxStatusListRequest to marshal it as a
     * standalone element.
     */
    public MsgBoxStatusListRequestType createMsgBoxStatusListRequestType() {
        return new MsgBoxStatusListRequestType();
    }

    @XmlElementDecl(namespace = NS, name = "MsgBoxStatusListRequest")
    public JAXBElement<MsgBoxStatusListRequestType> createMsgBoxStatusListRequest(MsgBoxStatusListRequestType value) {
        // A null scope makes this a global element; the wrapper supplies the name
        // MsgBoxStatusListRequest in NS.
        return new JAXBElement<MsgBoxStatusListRequestType>(_MsgBoxStatusListRequest_QNAME, MsgBoxStatusListRequestType.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "MsgStatusList")
    public JAXBElement<MsgStatusListType> createMsgStatusList(MsgStatusListType value) {
        // On unmarshal a MsgStatusList element arrives as JAXBElement<MsgStatusListType>, so
        // callers call getValue() to reach the entry list.
        return new JAXBElement<MsgStatusListType>(_MsgStatusList_QNAME, MsgStatusListType.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "MsgBoxResponse")
    public JAXBElement<MsgBoxResponseType> createMsgBoxResponse(MsgBoxResponseType value) {
        // MsgBoxResponseType carries no content here, so the wrapped value is just an empty header
        // object.
        return new JAXBElement<MsgBoxResponseType>(_MsgBoxResponse_QNAME, MsgBoxResponseType.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "MsgBoxGetNextRequest")
    public JAXBElement<MsgBoxGetNextRequestType> createMsgBoxGetNextRequest(MsgBoxGetNextRequestType value) {
        // Same pattern: an empty MsgBoxGetNextRequestType given the MsgBoxGetNextRequest element
        // name.
        return new JAXBElement<MsgBoxGetNextRequestType>(_MsgBoxGetNextRequest_QNAME, MsgBoxGetNextRequestType.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "MsgBoxCloseRequest")
    public JAXBElement<MsgBoxCloseRequestType> createMsgBoxCloseRequest(MsgBoxCloseRequestType value) {
        // Wraps the empty close request so it can be sent as the MsgBoxCloseRequest element.
        return new JAXBElement<MsgBoxCloseRequestType>(_MsgBoxCloseRequest_QNAME, MsgBoxCloseRequestType.class, null, value);
    }

}
