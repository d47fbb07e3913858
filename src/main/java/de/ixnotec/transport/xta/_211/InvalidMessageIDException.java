/*
 * Fault exception for an invalid-message-ID SOAP fault, declared by getTransportReport in both
 * management port interfaces. The runtime matches the fault detail element against the @WebFault
 * name and namespace and keeps the unmarshalled detail, an ExceptionType subtype whose only
 * content is the required errorCode.
 */
package de.ixnotec.transport.xta._211;

import javax.xml.ws.WebFault;

@WebFault(name = "InvalidMessageIDException", targetNamespace = "http://ixnotec.de/transport/xta/211")
public class InvalidMessageIDException
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidMessageIDExceptionType invalidMessageIDException;

    public InvalidMessageIDException() {
        super();
    }

    public InvalidMessageIDException(String message) {
        super(message);
    }

    public InvalidMessageIDException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidMessageIDException(String message, InvalidMessageIDExceptionType invalidMessageIDException) {
        super(message);
        this.invalidMessageIDException = invalidMessageIDException;
    }

    public InvalidMessageIDException(String message, InvalidMessageIDExceptionType invalidMessageIDException, Throwable cause) {
        super(message, cause);
        this.invalidMessageIDException = invalidMessageIDException;
    }

    /**
     * Null unless the exception was built with a constructor that takes the detail type.
     */
    public InvalidMessageIDExceptionType getFaultInfo() {
        return invalidMessageIDException;
    }

}
