/*
 * Service endpoint interface that JAX-WS uses to build a client proxy or server binding for five
 * management operations: create a message ID, check that the account is active, look up services,
 * cancel a message and fetch its transport report. Each method is tied to one SOAPAction. Each
 * checked exception a method declares is a fault class, and its getFaultInfo carries the error
 * code. The generated service class hands out implementations of this type through
 * getManagementIdentityTokenPort. cancelMessage and getTransportReport take the same addressing
 * URI type that createMessageId returns.
 */
package de.ixnotec.transport.xta._211;

import eu.calvilia.ws._2014._10.transport.PartyType;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.apache.cxf.ws.addressing.AttributedURIType;

@WebService(targetNamespace = "http://ixnotec.de/transport/xta/211", name = "managementIdentityTokenPortType")
@XmlSeeAlso({eu.calvilia.ws._2008._05.transport.ObjectFactory.class, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.ObjectFactory.class, de.ixnotec.schemata.basisdatentypen._1_1.ObjectFactory.class, org.w3.ns.ws_policy.ObjectFactory.class, org.w3._2000._09.xmldsig_.ObjectFactory.class, org.apache.cxf.ws.addressing.ObjectFactory.class, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.ObjectFactory.class, eu.calvilia.ws._2014._10.transport.ObjectFactory.class, org.w3._2001._04.xmlenc_.ObjectFactory.class, ObjectFactory.class, de.pelvodor.soap.ObjectFactory.class, org.w3._2003._05.soap_envelope.ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface ManagementIdentityTokenPortType {


    /**
     * http://www.xta.de/XTA/CreateMessageID
     * 
     * @return
     *     returns org.apache.cxf.ws.addressing.AttributedURIType
     * @throws XTAWSTechnicalProblemException
     * @throws PermissionDeniedException
     */
    @WebMethod(action = "http://www.xta.de/XTA/CreateMessageID")
    @WebResult(name = "MessageID", targetNamespace = "http://www.w3.org/2005/08/addressing", partName = "MessageID")
    public AttributedURIType createMessageId()
        throws PermissionDeniedException, XTAWSTechnicalProblemException
    ;

    /**
     * http://www.xta.de/XTA/CheckAccountActive
     * 
     * @throws XTAWSTechnicalProblemException
     * @throws PermissionDeniedException
     */
    @WebMethod(action = "http://www.xta.de/XTA/CheckAccountActive")
    public void checkAccountActive()
        throws PermissionDeniedException, XTAWSTechnicalProblemException
    ;

    /**
     * http://www.xta.de/XTA/IsServiceAvailable
     * 
     * @param lookupServiceRequest
     * @return
     *     returns de.ixnotec.transport.xta._211.LookupServiceResponse
     * @throws ParameterIsNotValidException
     * @throws XTAWSTechnicalProblemException
     * @throws PermissionDeniedException
     */
    @WebMethod(action = "http://www.xta.de/XTA/IsServiceAvailable")
    @WebResult(name = "LookupServiceResponse", targetNamespace = "http://ixnotec.de/transport/xta/211", partName = "LookupServiceResponse")
    public LookupServiceResponse lookupService(
        @WebParam(partName = "LookupServiceRequest", name = "LookupServiceRequest", targetNamespace = "http://ixnotec.de/transport/xta/211")
        LookupServiceRequest lookupServiceRequest)
        throws ParameterIsNotValidException, PermissionDeniedException, XTAWSTechnicalProblemException
    ;

    /**
     * http://www.xta.de/XTA/CancelMessage
     * 
     * @param messageID
     * @throws ParameterIsNotValidException
     * @throws XTAWSTechnicalProblemException
     * @throws PermissionDeniedException
     * @throws CancelDeniedException
     */
    @WebMethod(action = "http://www.xta.de/XTA/CancelMessage")
    public void cancelMessage(
        @WebParam(partName = "MessageID", name = "MessageID", targetNamespace = "http://www.w3.org/2005/08/addressing")
        AttributedURIType messageID)
        throws CancelDeniedException, ParameterIsNotValidException, PermissionDeniedException, XTAWSTechnicalProblemException
    ;

    /**
     * http://www.xta.de/XTA/GetTransportReport
     * 
     * @param authorIdentifier
     * @param identityToken
     * @param messageID
     * @return
     *     returns de.ixnotec.transport.xta._211.TransportReport
     * @throws XTAWSTechnicalProblemException
     * @throws InvalidMessageIDException
     * @throws PermissionDeniedException
     */
    @WebMethod(action = "http://www.xta.de/XTA/GetTransportReport")
    @WebResult(name = "TransportReport", targetNamespace = "http://ixnotec.de/transport/xta/211", partName = "GetTransportReportResponse")
    public TransportReport getTransportReport(
        @WebParam(partName = "MessageID", name = "MessageID", targetNamespace = "http://www.w3.org/2005/08/addressing")
        AttributedURIType messageID,
        @WebParam(partName = "AuthorIdentifier", name = "Author", targetNamespace = "http://www.calvilia.eu/ws/2014/10/transport", header = true)
        PartyType authorIdentifier,
        @WebParam(partName = "IdentityToken", name = "IdentityToken", targetNamespace = "http://pelvodor.de/soap", header = true)
        byte[] identityToken)
        throws InvalidMessageIDException, PermissionDeniedException, XTAWSTechnicalProblemException
    ;

}
