/*
 * JAX-WS client service for the remote SOAP interface. The constructors bind a WSDL location to a
 * service name, and getCallBackHandler turns that into a typed BeAServicePortType proxy for the
 * BeAServiceV10 port. The proxy methods that take WebServiceFeature arguments pass them through to
 * the base Service.
 */
package com.norravio.fydlox.bea.services;

import de.brak.bea.application.dto.soap.types.BeAServicePortType;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "BeAPortType", targetNamespace = "http://www.brak.de/bea/")
public class BeAPortTypeService extends Service {

    /**
     * Default service name used by the two constructors that take no QName; it is looked up in the
     * WSDL found at wsdlLocation.
     */
    private final static QName BEAPORTTYPE_QNAME = new QName("http://brak.de/bea/application/dto/soap/types10", "BeAPortType");

    public BeAPortTypeService(URL wsdlLocation) {
        super(wsdlLocation, BEAPORTTYPE_QNAME);
    }

    public BeAPortTypeService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, BEAPORTTYPE_QNAME, features);
    }

    /**
     * Lets callers override the service name when the WSDL declares the service under a different
     * QName.
     */
    public BeAPortTypeService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public BeAPortTypeService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns BeAServicePortType
     */
    @WebEndpoint(name = "BeAServiceV10")
    public BeAServicePortType getCallBackHandler() {
        // The port QName shares the namespace of the default service name, so a service built with
        // another QName still asks for this same port.
        return super.getPort(new QName("http://brak.de/bea/application/dto/soap/types10", "BeAServiceV10"), BeAServicePortType.class);
    }

    /**
     *
     * @param features
     *     A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns BeAServicePortType
     */
    @WebEndpoint(name = "BeAServiceV10")
    public BeAServicePortType getCallBackHandler(WebServiceFeature... features) {
        return super.getPort(new QName("http://brak.de/bea/application/dto/soap/types10", "BeAServiceV10"), BeAServicePortType.class, features);
    }

}
