/* Stand-in for the beA SDK's BeaFault: the checked SOAP fault of the beA service, with its detail bean. */
package de.brak.bea.application.dto.soap.types;

import javax.xml.ws.WebFault;

@WebFault(name = "BeaFault", targetNamespace = BeAServicePortType.NAMESPACE)
public class BeaFault extends Exception {

    private final transient BeaFaultInfo faultInfo;

    public BeaFault(String message) {
        this(message, null);
    }

    /** The form JAX-WS uses to rebuild the fault from its detail. */
    public BeaFault(String message, BeaFaultInfo faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /** The fault's detail; null when the fault carries none. */
    public BeaFaultInfo getFaultInfo() {
        return faultInfo;
    }
}
