/*
 * Represents the XTAWSTechnicalProblemException SOAP fault, the technical error of the XTA web
 * service, as a checked Java exception: @WebFault ties it to the fault element of that name, and
 * getFaultInfo exposes the XTAWSTechnicalProblemExceptionType detail bean.
 */
package de.ixnotec.transport.xta._211;

import javax.xml.ws.WebFault;

/**
 * Repräsentiert einen technischen Fehler
 * 
 */
@WebFault(name = "XTAWSTechnicalProblemException", targetNamespace = "http://ixnotec.de/transport/xta/211")
public class XTAWSTechnicalProblemException
    extends Exception
{

    /**
     * Holds the fault detail, assigned only by the constructors that take faultInfo; otherwise it
     * is null.
     */
    private XTAWSTechnicalProblemExceptionType xtawsTechnicalProblemException;

    public XTAWSTechnicalProblemException()
    {
        super();
    }

    public XTAWSTechnicalProblemException( final String message )
    {
        super( message );
    }

    public XTAWSTechnicalProblemException( final String message, final Throwable cause )
    {
        super( message, cause );
    }

    public XTAWSTechnicalProblemException( final String message, final XTAWSTechnicalProblemExceptionType faultInfo )
    {
        super( message );
        this.xtawsTechnicalProblemException = faultInfo;
    }

    /**
     * Keeps the message, the detail bean and the underlying cause together, so no information is
     * lost when wrapping a lower-level error.
     */
    public XTAWSTechnicalProblemException( final String message,
                                           final XTAWSTechnicalProblemExceptionType faultInfo,
                                           final Throwable cause )
    {
        super( message, cause );
        this.xtawsTechnicalProblemException = faultInfo;
    }

    /**
     * 
     * @return returns fault bean: de.ixnotec.transport.xta._211.XTAWSTechnicalProblemExceptionType
     */
    public XTAWSTechnicalProblemExceptionType getFaultInfo()
    {
        // Gives null when no detail bean was supplied at construction.
        return this.xtawsTechnicalProblemException;
    }

}
