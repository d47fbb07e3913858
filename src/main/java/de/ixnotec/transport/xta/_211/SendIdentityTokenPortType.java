package de.ixnotec.transport.xta._211;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;

/**
 * Stellt die Operationen für das Senden von XTA-Identity-Token zur Verfügung.
 * 
 */
@WebService(targetNamespace = "http://ixnotec.de/transport/xta/211", name = "sendIdentityTokenPortType")
@XmlSeeAlso({
	// Listing these factories makes the JAXB context of this port know the types from the OSCI,
	// WS-Security, signature, encryption, addressing and SOAP schemas. Without them, headers or
	// payload parts using those types cannot be bound.
	eu.calvilia.ws._2008._05.transport.ObjectFactory.class,
	org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.ObjectFactory.class,
	de.ixnotec.schemata.basisdatentypen._1_1.ObjectFactory.class,
	org.w3.ns.ws_policy.ObjectFactory.class,
	org.w3._2000._09.xmldsig_.ObjectFactory.class,
	org.apache.cxf.ws.addressing.ObjectFactory.class,
	org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.ObjectFactory.class,
	eu.calvilia.ws._2014._10.transport.ObjectFactory.class,
	org.w3._2001._04.xmlenc_.ObjectFactory.class,
	ObjectFactory.class,
	de.pelvodor.soap.ObjectFactory.class,
	org.w3._2003._05.soap_envelope.ObjectFactory.class
})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface SendIdentityTokenPortType {

    /**
     * Einbringen einer Nachricht im XTA-Format beim Zustelldienst zur Weiterleitung an den Zielserver.
     * 
     * @param genericContainer
     * @throws SyncAsyncException
     * @throws XTAWSTechnicalProblemException
     * @throws MessageVirusDetectionException
     * @throws ParameterIsNotValidException
     * @throws PermissionDeniedException
     * @throws MessageSchemaViolationException
     */
    @WebMethod(action = "http://www.xta.de/XTA/SendMessage")
    public void sendMessage(
        @WebParam(name = "GenericContentContainer", targetNamespace = "http://ixnotec.de/transport/xta/211", partName = "GenericContainer")
        GenericContentContainer genericContainer)
        throws MessageSchemaViolationException, MessageVirusDetectionException, ParameterIsNotValidException, PermissionDeniedException, SyncAsyncException, XTAWSTechnicalProblemException
    ;

    /**
     * Einbringen einer Nachricht im XTA-Format beim Zustelldienst zur synchronen Weiterleitung an den Zielserver inkl. Rückantwort.
     * 
     * @param genericContainer
     * @throws SyncAsyncException
     * @throws XTAWSTechnicalProblemException
     * @throws MessageVirusDetectionException
     * @throws ParameterIsNotValidException
     * @throws PermissionDeniedException
     * @throws MessageSchemaViolationException
     */
    @WebMethod(action = "http://www.xta.de/XTA/SendMessageSync")
    public void sendMessageSync(
        @WebParam(mode = WebParam.Mode.INOUT, name = "GenericContentContainer", targetNamespace = "http://ixnotec.de/transport/xta/211", partName = "GenericContainer")
        Holder<GenericContentContainer> genericContainer)
        throws MessageSchemaViolationException, MessageVirusDetectionException, ParameterIsNotValidException, PermissionDeniedException, SyncAsyncException, XTAWSTechnicalProblemException
    ;

}
