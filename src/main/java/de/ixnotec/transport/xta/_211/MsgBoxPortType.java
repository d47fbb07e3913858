/*
 * Declares the mailbox service endpoint interface that JAX-WS maps to SOAP messages, one method
 * per operation: two status-list reads, two message fetches, a delete and a close. With the bare
 * parameter style, each method's single parameter is the whole body element named by its @WebParam
 * name and namespace. The result is the body element named by @WebResult. Each @WebMethod action
 * gives the SOAPAction value that selects the operation. The throws clauses list the faults each
 * operation can return.
 */
package de.ixnotec.transport.xta._211;

import de.pelvodor.soap.MsgBoxDeleteRequest;

import eu.calvilia.ws._2008._05.transport.MsgBoxCloseRequestType;
import eu.calvilia.ws._2008._05.transport.MsgBoxFetchRequest;
import eu.calvilia.ws._2008._05.transport.MsgBoxGetNextRequestType;
import eu.calvilia.ws._2008._05.transport.MsgBoxStatusListRequestType;
import eu.calvilia.ws._2008._05.transport.MsgStatusListType;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(targetNamespace = "http://ixnotec.de/transport/xta/211", name = "msgBoxPortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class, de.pelvodor.soap.ObjectFactory.class, de.ixnotec.schemata.basisdatentypen._1_1.ObjectFactory.class, org.w3.ns.ws_policy.ObjectFactory.class, org.w3._2000._09.xmldsig_.ObjectFactory.class, org.w3._2001._04.xmlenc_.ObjectFactory.class, org.w3._2003._05.soap_envelope.ObjectFactory.class, eu.calvilia.ws._2014._10.transport.ObjectFactory.class, eu.calvilia.ws._2008._05.transport.ObjectFactory.class, org.apache.cxf.ws.addressing.ObjectFactory.class, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.ObjectFactory.class, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.ObjectFactory.class})
interface MsgBoxPortType {

    // Status-list reads declare only technical and permission faults, while the fetch, delete and
    // close operations also declare InvalidMessageIDException.
    @WebMethod(action = "http://www.calvilia.eu/ws/2008/05/transport/urn/messageTypes/MsgBoxStatusListRequest")
    @WebResult(name = "MsgStatusList", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport", partName = "FetchResponse")
    public MsgStatusListType getStatusList(
        @WebParam(partName = "FetchRequest", name = "MsgBoxStatusListRequest", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport")
        MsgBoxStatusListRequestType fetchRequest
    ) throws XTAWSTechnicalProblemException, PermissionDeniedException;

    // The request and result elements live in different namespaces, and the result element name
    // must match what the service sends.
    @WebMethod(action = "http://www.calvilia.eu/ws/2008/05/transport/urn/messageTypes/MsgBoxFetchRequest")
    @WebResult(name = "GenericContentContainer", targetNamespace = "http://ixnotec.de/transport/xta/211", partName = "GenericContainer")
    public GenericContentContainer getMessage(
        @WebParam(partName = "FetchRequest", name = "MsgBoxFetchRequest", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport")
        MsgBoxFetchRequest fetchRequest
    ) throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException;

    // Has no @WebResult because the response carries no return value, and its request element
    // comes from a namespace different from the other operations.
    @WebMethod(action = "http://www.calvilia.eu/ws/2008/05/transport/urn/messageTypes/DeleteMsgRequest")
    public void deleteMessage(
        @WebParam(partName = "DeleteMsgRequest", name = "MsgBoxDeleteRequest", targetNamespace = "http://pelvodor.de/soap")
        MsgBoxDeleteRequest deleteMsgRequest
    ) throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException;

    // Shares the body element MsgBoxGetNextRequest with getNextStatusList, so the action value is
    // what tells the two operations apart.
    @WebMethod(action = "http://www.calvilia.eu/ws/2008/05/transport/urn/messageTypes/MsgBoxGetNextMsgRequest")
    @WebResult(name = "GenericContentContainer", targetNamespace = "http://ixnotec.de/transport/xta/211", partName = "GenericContainer")
    public GenericContentContainer getNextMessage(
        @WebParam(partName = "FetchRequest", name = "MsgBoxGetNextRequest", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport")
        MsgBoxGetNextRequestType fetchRequest
    ) throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException;

    // Uses the same request element as getNextMessage but returns a status list instead of a
    // content container.
    @WebMethod(action = "http://www.calvilia.eu/ws/2008/05/transport/urn/messageTypes/MsgBoxGetNextListRequest")
    @WebResult(name = "MsgStatusList", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport", partName = "FetchResponse")
    public MsgStatusListType getNextStatusList(
        @WebParam(partName = "FetchRequest", name = "MsgBoxGetNextRequest", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport")
        MsgBoxGetNextRequestType fetchRequest
    ) throws XTAWSTechnicalProblemException, PermissionDeniedException;

    // Takes a close request element, returns nothing, and declares the same three faults as the
    // fetch operations.
    @WebMethod(action = "http://www.calvilia.eu/ws/2008/05/transport/urn/messageTypes/MsgBoxCloseRequest")
    public void close(
        @WebParam(partName = "FetchRequest", name = "MsgBoxCloseRequest", targetNamespace = "http://www.calvilia.eu/ws/2008/05/transport")
        MsgBoxCloseRequestType fetchRequest
    ) throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException;
}
