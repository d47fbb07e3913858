/*
 * Fault exception for a cancel-denied SOAP fault: the JAX-WS runtime builds it from a fault whose
 * detail element matches the @WebFault name and namespace, and keeps the unmarshalled detail bean,
 * whose only content is the required errorCode.
 */
package de.ixnotec.transport.xta._211;

import javax.xml.ws.WebFault;

@WebFault(name = "CancelDeniedException", targetNamespace = "http://ixnotec.de/transport/xta/211")
public class CancelDeniedException
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private CancelDeniedExceptionType cancelDeniedException;

    public CancelDeniedException() {
        super();
    }

    public CancelDeniedException(String message) {
        super(message);
    }

    public CancelDeniedException(String message, Throwable cause) {
        super(message, cause);
    }

    public CancelDeniedException(String message, CancelDeniedExceptionType cancelDeniedException) {
        super(message);
        this.cancelDeniedException = cancelDeniedException;
    }

    public CancelDeniedException(String message, CancelDeniedExceptionType cancelDeniedException, Throwable cause) {
        super(message, cause);
        this.cancelDeniedException = cancelDeniedException;
    }

    /**
     * Returns the detail bean, which is null when one of the three constructors without a
     * fault-info argument was used.
     */
    public CancelDeniedExceptionType getFaultInfo() {
        return cancelDeniedException;
    }

}
