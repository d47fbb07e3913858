/*
 * Represents the SyncAsync SOAP fault as a checked Java exception: the @WebFault annotation links
 * it to the fault element of that name, and the detail is carried as a SyncAsyncExceptionType bean
 * that callers read with getFaultInfo.
 */
package de.ixnotec.transport.xta._211;

import javax.xml.ws.WebFault;

/**
 * Repräsentiert einen Fehler vom Typ SyncAsync
 * 
 */
@WebFault(name = "SyncAsyncException", targetNamespace = "http://ixnotec.de/transport/xta/211")
public class SyncAsyncException
    extends Exception
{

    /**
     * Fault detail bean; it stays null unless one of the two constructors taking faultInfo set it.
     */
    private SyncAsyncExceptionType syncAsyncException;

    public SyncAsyncException()
    {
        super();
    }

    public SyncAsyncException( final String message )
    {
        super( message );
    }

    public SyncAsyncException( final String message, final Throwable cause )
    {
        super( message, cause );
    }

    public SyncAsyncException( final String message, final SyncAsyncExceptionType faultInfo )
    {
        super( message );
        this.syncAsyncException = faultInfo;
    }

    public SyncAsyncException( final String message, final SyncAsyncExceptionType faultInfo, final Throwable cause )
    {
        super( message, cause );
        this.syncAsyncException = faultInfo;
    }

    /**
     * 
     * @return returns fault bean: de.ixnotec.transport.xta._211.SyncAsyncExceptionType
     */
    public SyncAsyncExceptionType getFaultInfo()
    {
        // Returns null for instances built without a faultInfo argument, so check before use.
        return this.syncAsyncException;
    }

}
