/*
 * Stand-in for the beA SDK's BeAPortType: the JAX-WS service of the beA SOAP service. It needs no
 * WSDL file; the caller sets the endpoint address on the port (BindingProvider).
 */
package de.brak.bea.application.dto.soap.types;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class BeAPortType extends Service {

    public BeAPortType() {
        super(null, new QName(BeAServicePortType.NAMESPACE, "BeAPortType"));
    }

    public BeAServicePortType getBeAServiceV10() {
        return getPort(new QName(BeAServicePortType.NAMESPACE, "BeAServiceV10"), BeAServicePortType.class);
    }
}
