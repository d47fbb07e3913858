/*
 * A checked exception that JAX-WS maps to the SOAP fault named in @WebFault. Its fault detail is a
 * MessageSchemaViolationExceptionType, which is stored only by the two constructors that take one
 * and is handed back by getFaultInfo.
 */
package de.ixnotec.transport.xta._211;

import javax.xml.ws.WebFault;

/**
 * Fehler in Zusammenhang mit dem Versand der Nachricht
 **/

@WebFault(name = "MessageSchemaViolationException", targetNamespace = "http://ixnotec.de/transport/xta/211")
public class MessageSchemaViolationException extends Exception
{
    /**
     * The fault detail. It stays null when one of the first three constructors is used.
     */
    private de.ixnotec.transport.xta._211.MessageSchemaViolationExceptionType messageSchemaViolationException;

    public MessageSchemaViolationException() {
        super();
    }
    
    public MessageSchemaViolationException(String message) {
        super(message);
    }
    
    public MessageSchemaViolationException(String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public MessageSchemaViolationException(String message, de.ixnotec.transport.xta._211.MessageSchemaViolationExceptionType messageSchemaViolationException) {
        super(message);
        this.messageSchemaViolationException = messageSchemaViolationException;
    }

    public MessageSchemaViolationException(String message, de.ixnotec.transport.xta._211.MessageSchemaViolationExceptionType messageSchemaViolationException, java.lang.Throwable cause) {
        super(message, cause);
        this.messageSchemaViolationException = messageSchemaViolationException;
    }

    /**
     * Returns the stored detail object itself, or null if no constructor set it, so callers must
     * check before reading its fields.
     */
    public de.ixnotec.transport.xta._211.MessageSchemaViolationExceptionType getFaultInfo() {
        return this.messageSchemaViolationException;
    }
}
