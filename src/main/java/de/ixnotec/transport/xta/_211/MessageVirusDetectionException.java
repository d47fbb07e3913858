/*
 * A checked exception that JAX-WS maps to the SOAP fault named in @WebFault. Its fault detail is a
 * MessageVirusDetectionExceptionType, which is stored only by the two constructors that take one
 * and is returned by getFaultInfo.
 */
package de.ixnotec.transport.xta._211;

import javax.xml.ws.WebFault;

/**
 * Fehler in Zusammenhang mit dem Versand der Nachricht
 **/

@WebFault(name = "MessageVirusDetectionException", targetNamespace = "http://ixnotec.de/transport/xta/211")
public class MessageVirusDetectionException extends Exception
{
    /**
     * The fault detail. It stays null when one of the first three constructors is used.
     */
    private de.ixnotec.transport.xta._211.MessageVirusDetectionExceptionType messageVirusDetectionException;

    public MessageVirusDetectionException() {
        super();
    }
    
    public MessageVirusDetectionException(String message) {
        super(message);
    }
    
    public MessageVirusDetectionException(String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public MessageVirusDetectionException(String message, de.ixnotec.transport.xta._211.MessageVirusDetectionExceptionType messageVirusDetectionException) {
        super(message);
        this.messageVirusDetectionException = messageVirusDetectionException;
    }

    public MessageVirusDetectionException(String message, de.ixnotec.transport.xta._211.MessageVirusDetectionExceptionType messageVirusDetectionException, java.lang.Throwable cause) {
        super(message, cause);
        this.messageVirusDetectionException = messageVirusDetectionException;
    }

    /**
     * Returns the stored detail object itself, or null if no constructor set it, so callers must
     * check before use.
     */
    public de.ixnotec.transport.xta._211.MessageVirusDetectionExceptionType getFaultInfo() {
        return this.messageVirusDetectionException;
    }
}
