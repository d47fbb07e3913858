/*
 * A JAX-WS service endpoint interface for a message-box port with six operations: list statuses,
 * fetch a given message, fetch the next message, delete, fetch the next status list, and close.
 * With the bare parameter style, the first parameter of each method maps straight to the request
 * body element. Every operation also sends an Author party and a raw-byte IdentityToken as SOAP
 * headers. Fetch and list calls return more data through OUT Holders that the runtime fills from
 * response headers: MsgBoxResponse, plus MessageMetaData for message fetches. Callers pass empty
 * Holders and read their value after the call returns.
 */
package de.ixnotec.transport.xta._211;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(targetNamespace = "http://ixnotec.de/transport/xta/211", name = "msgBoxIdentityTokenPortType")
@XmlSeeAlso({eu.calvilia.ws._2008._05.transport.ObjectFactory.class, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.ObjectFactory.class, de.ixnotec.schemata.basisdatentypen._1_1.ObjectFactory.class, org.w3.ns.ws_policy.ObjectFactory.class, org.w3._2000._09.xmldsig_.ObjectFactory.class, org.apache.cxf.ws.addressing.ObjectFactory.class, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.ObjectFactory.class, eu.calvilia.ws._2014._10.transport.ObjectFactory.class, org.w3._2001._04.xmlenc_.ObjectFactory.class, de.ixnotec.transport.xta._211.ObjectFactory.class, de.pelvodor.soap.ObjectFactory.class, org.w3._2003._05.soap_envelope.ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface MsgBoxIdentityTokenPortType {

    /**
     * 
     * @param msgBoxStatusListRequest
     * @param author
     * @param identityToken
     * @param msgBoxResponse
     * @return returns eu.calvilia.ws._2008._05.transport.MsgStatusListType
     * @throws XTAWSTechnicalProblemException
     * @throws PermissionDeniedException
     */
    @WebResult(name = "MsgStatusList", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport", partName = "FetchResponse")
    @WebMethod(action = "http://www.calvilia.eu/ws/2008/05/transport/urn/messageTypes/MsgBoxStatusListRequest")
    public eu.calvilia.ws._2008._05.transport.MsgStatusListType getStatusList(
        @WebParam(partName = "FetchRequest", name = "MsgBoxStatusListRequest", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport")
        eu.calvilia.ws._2008._05.transport.MsgBoxStatusListRequestType msgBoxStatusListRequest,
        @WebParam(partName = "AuthorIdentifier", name = "Author", targetNamespace = "http://www.calvilia.eu/ws/2014/10/transport", header = true)
        eu.calvilia.ws._2014._10.transport.PartyType author,
        @WebParam(partName = "IdentityToken", name = "IdentityToken", targetNamespace = "http://pelvodor.de/soap", header = true)
        byte[] identityToken,
        @WebParam(partName = "FetchResponseHeader", name = "MsgBoxResponse", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport", mode = WebParam.Mode.OUT, header = true)
        javax.xml.ws.Holder<eu.calvilia.ws._2008._05.transport.MsgBoxResponseType> msgBoxResponse
    ) throws XTAWSTechnicalProblemException, PermissionDeniedException;

    /**
     * 
     * @param msgBoxFetchRequest
     * @param author
     * @param identityToken
     * @param messageMetaData
     * @param msgBoxResponse
     * @return returns de.ixnotec.transport.xta._211.GenericContentContainer
     * @throws XTAWSTechnicalProblemException
     * @throws InvalidMessageIDException
     * @throws PermissionDeniedException
     */
    @WebResult(name = "GenericContentContainer", targetNamespace = "http://ixnotec.de/transport/xta/211", partName = "GenericContainer")
    @WebMethod(action = "http://www.calvilia.eu/ws/2008/05/transport/urn/messageTypes/MsgBoxFetchRequest")
    public de.ixnotec.transport.xta._211.GenericContentContainer getMessage(
        @WebParam(partName = "FetchRequest", name = "MsgBoxFetchRequest", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport")
        eu.calvilia.ws._2008._05.transport.MsgBoxFetchRequest msgBoxFetchRequest,
        @WebParam(partName = "AuthorIdentifier", name = "Author", targetNamespace = "http://www.calvilia.eu/ws/2014/10/transport", header = true)
        eu.calvilia.ws._2014._10.transport.PartyType author,
        @WebParam(partName = "IdentityToken", name = "IdentityToken", targetNamespace = "http://pelvodor.de/soap", header = true)
        byte[] identityToken,
        @WebParam(partName = "MessageMetaData", name = "MessageMetaData", targetNamespace = "http://www.calvilia.eu/ws/2014/10/transport", mode = WebParam.Mode.OUT, header = true)
        javax.xml.ws.Holder<eu.calvilia.ws._2014._10.transport.MessageMetaData> messageMetaData,
        @WebParam(partName = "FetchResponseHeader", name = "MsgBoxResponse", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport", mode = WebParam.Mode.OUT, header = true)
        javax.xml.ws.Holder<eu.calvilia.ws._2008._05.transport.MsgBoxResponseType> msgBoxResponse
    ) throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException;

    /**
     * 
     * @param msgBoxDeleteRequest
     * @param author
     * @param identityToken
     * @throws XTAWSTechnicalProblemException
     * @throws InvalidMessageIDException
     * @throws PermissionDeniedException
     */
    @WebMethod(action = "http://www.calvilia.eu/ws/2008/05/transport/urn/messageTypes/DeleteMsgRequest")
    public void deleteMessage(
        @WebParam(partName = "DeleteMsgRequest", name = "MsgBoxDeleteRequest", targetNamespace = "http://pelvodor.de/soap")
        de.pelvodor.soap.MsgBoxDeleteRequest msgBoxDeleteRequest,
        @WebParam(partName = "AuthorIdentifier", name = "Author", targetNamespace = "http://www.calvilia.eu/ws/2014/10/transport", header = true)
        eu.calvilia.ws._2014._10.transport.PartyType author,
        @WebParam(partName = "IdentityToken", name = "IdentityToken", targetNamespace = "http://pelvodor.de/soap", header = true)
        byte[] identityToken
    ) throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException;

    /**
     * 
     * @param msgBoxGetNextRequest
     * @param author
     * @param identityToken
     * @param messageMetaData
     * @param msgBoxResponse
     * @return returns de.ixnotec.transport.xta._211.GenericContentContainer
     * @throws XTAWSTechnicalProblemException
     * @throws InvalidMessageIDException
     * @throws PermissionDeniedException
     */
    @WebResult(name = "GenericContentContainer", targetNamespace = "http://ixnotec.de/transport/xta/211", partName = "GenericContainer")
    @WebMethod(action = "http://www.calvilia.eu/ws/2008/05/transport/urn/messageTypes/MsgBoxGetNextMsgRequest")
    public de.ixnotec.transport.xta._211.GenericContentContainer getNextMessage(
        @WebParam(partName = "FetchRequest", name = "MsgBoxGetNextRequest", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport")
        eu.calvilia.ws._2008._05.transport.MsgBoxGetNextRequestType msgBoxGetNextRequest,
        @WebParam(partName = "AuthorIdentifier", name = "Author", targetNamespace = "http://www.calvilia.eu/ws/2014/10/transport", header = true)
        eu.calvilia.ws._2014._10.transport.PartyType author,
        @WebParam(partName = "IdentityToken", name = "IdentityToken", targetNamespace = "http://pelvodor.de/soap", header = true)
        byte[] identityToken,
        @WebParam(partName = "MessageMetaData", name = "MessageMetaData", targetNamespace = "http://www.calvilia.eu/ws/2014/10/transport", mode = WebParam.Mode.OUT, header = true)
        javax.xml.ws.Holder<eu.calvilia.ws._2014._10.transport.MessageMetaData> messageMetaData,
        @WebParam(partName = "FetchResponseHeader", name = "MsgBoxResponse", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport", mode = WebParam.Mode.OUT, header = true)
        javax.xml.ws.Holder<eu.calvilia.ws._2008._05.transport.MsgBoxResponseType> msgBoxResponse
    ) throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException;

    /**
     * 
     * @param msgBoxGetNextRequest
     * @param author
     * @param identityToken
     * @param msgBoxResponse
     * @return returns eu.calvilia.ws._2008._05.transport.MsgStatusListType
     * @throws XTAWSTechnicalProblemException
     * @throws PermissionDeniedException
     */
    @WebResult(name = "MsgStatusList", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport", partName = "FetchResponse")
    @WebMethod(action = "http://www.calvilia.eu/ws/2008/05/transport/urn/messageTypes/MsgBoxGetNextListRequest")
    public eu.calvilia.ws._2008._05.transport.MsgStatusListType getNextStatusList(
        @WebParam(partName = "FetchRequest", name = "MsgBoxGetNextRequest", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport")
        eu.calvilia.ws._2008._05.transport.MsgBoxGetNextRequestType msgBoxGetNextRequest,
        @WebParam(partName = "AuthorIdentifier", name = "Author", targetNamespace = "http://www.calvilia.eu/ws/2014/10/transport", header = true)
        eu.calvilia.ws._2014._10.transport.PartyType author,
        @WebParam(partName = "IdentityToken", name = "IdentityToken", targetNamespace = "http://pelvodor.de/soap", header = true)
        byte[] identityToken,
        @WebParam(partName = "FetchResponseHeader", name = "MsgBoxResponse", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport", mode = WebParam.Mode.OUT, header = true)
        javax.xml.ws.Holder<eu.calvilia.ws._2008._05.transport.MsgBoxResponseType> msgBoxResponse
    ) throws XTAWSTechnicalProblemException, PermissionDeniedException;

    /**
     * 
     * @param msgBoxCloseRequest
     * @param author
     * @param identityToken
     * @throws XTAWSTechnicalProblemException
     * @throws InvalidMessageIDException
     * @throws PermissionDeniedException
     */
    @WebMethod(action = "http://www.calvilia.eu/ws/2008/05/transport/urn/messageTypes/MsgBoxCloseRequest")
    public void close(
        @WebParam(partName = "FetchRequest", name = "MsgBoxCloseRequest", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport")
        eu.calvilia.ws._2008._05.transport.MsgBoxCloseRequestType msgBoxCloseRequest,
        @WebParam(partName = "AuthorIdentifier", name = "Author", targetNamespace = "http://www.calvilia.eu/ws/2014/10/transport", header = true)
        eu.calvilia.ws._2014._10.transport.PartyType author,
        @WebParam(partName = "IdentityToken", name = "IdentityToken", targetNamespace = "http://pelvodor.de/soap", header = true)
        byte[] identityToken
    ) throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException;
}
