/*
 * Carries the PermissionDeniedException SOAP fault as a checked Java exception whose fault detail
 * is a PermissionDeniedExceptionType bean, returned by getFaultInfo.
 */
package de.ixnotec.transport.xta._211;

import javax.xml.ws.WebFault;

/**
 * Wird bei einer fehlenden Berechtigung geworfen.
 * 
 */
@WebFault(name = "PermissionDeniedException", targetNamespace = "http://ixnotec.de/transport/xta/211")
public class PermissionDeniedException
    extends Exception
{

    /**
     * Set only by the constructors that take a PermissionDeniedExceptionType; with any other
     * constructor it remains null.
     */
    private PermissionDeniedExceptionType permissionDeniedException;

    public PermissionDeniedException() {
        super();
    }

    /**
     * @param message
     */
    public PermissionDeniedException(String message) {
        super(message);
    }

    /**
     * @param message
     * @param cause
     */
    public PermissionDeniedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message
     * @param permissionDeniedException
     */
    public PermissionDeniedException(String message, PermissionDeniedExceptionType permissionDeniedException) {
        super(message);
        this.permissionDeniedException = permissionDeniedException;
    }

    /**
     * @param message
     * @param cause
     * @param permissionDeniedException
     */
    public PermissionDeniedException(String message, PermissionDeniedExceptionType permissionDeniedException, Throwable cause) {
        super(message, cause);
        // The cause goes into Exception's cause chain and the bean is kept separately, so getCause
        // and getFaultInfo report different things.
        this.permissionDeniedException = permissionDeniedException;
    }

    /**
     * 
     * @return
     *     returns fault bean: de.ixnotec.transport.xta._211.PermissionDeniedExceptionType
     */
    public PermissionDeniedExceptionType getFaultInfo() {
        // JAX-WS uses this accessor as the fault detail; the result can be null.
        return permissionDeniedException;
    }

}
