/*
 * Carries the ParameterIsNotValidException SOAP fault as a checked Java exception, with the fault
 * detail kept in a ParameterIsNotValidExceptionType bean that getFaultInfo hands back.
 */
package de.ixnotec.transport.xta._211;

import javax.xml.ws.WebFault;

/**
 * Wird im Zusammenhang mit unstimmigen Funktionsparametern geworfen.
 * 
 */
@WebFault(name = "ParameterIsNotValidException", targetNamespace = "http://ixnotec.de/transport/xta/211")
public class ParameterIsNotValidException
    extends Exception
{

    /**
     * Fault detail bean; only the two constructors that take a ParameterIsNotValidExceptionType
     * set it, so after the first three constructors it stays null.
     */
    private ParameterIsNotValidExceptionType parameterIsNotValidException;

    public ParameterIsNotValidException() {
        super();
    }

    /**
     * @param message
     */
    public ParameterIsNotValidException(String message) {
        super(message);
    }

    /**
     * @param message
     * @param cause
     */
    public ParameterIsNotValidException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message
     * @param parameterIsNotValidException
     */
    public ParameterIsNotValidException(String message, ParameterIsNotValidExceptionType parameterIsNotValidException) {
        super(message);
        // The bean is stored by reference, so later changes to the passed object show through
        // getFaultInfo.
        this.parameterIsNotValidException = parameterIsNotValidException;
    }

    /**
     * @param message
     * @param cause
     * @param parameterIsNotValidException
     */
    public ParameterIsNotValidException(String message, ParameterIsNotValidExceptionType parameterIsNotValidException, Throwable cause) {
        super(message, cause);
        this.parameterIsNotValidException = parameterIsNotValidException;
    }

    /**
     * 
     * @return
     *     returns fault bean: de.ixnotec.transport.xta._211.ParameterIsNotValidExceptionType
     */
    public ParameterIsNotValidExceptionType getFaultInfo() {
        // JAX-WS reads this accessor for the fault detail; callers must allow for a null result.
        return parameterIsNotValidException;
    }

}
