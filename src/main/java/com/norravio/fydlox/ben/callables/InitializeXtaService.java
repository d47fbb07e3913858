/*
 * Creates the XTA service client from a WSDL location as a retryable task, so failures while
 * constructing the service can be retried like any other web-service call.
 */
package com.norravio.fydlox.ben.callables;

import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.ixnotec.transport.xta._211.InvalidMessageIDException;
import de.ixnotec.transport.xta._211.PermissionDeniedException;
import de.ixnotec.transport.xta._211.XTAService;
import de.ixnotec.transport.xta._211.XTAWSTechnicalProblemException;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InitializeXtaService extends LoggingCallable<XTAService> {
    private static final Logger LOGGER = LogManager.getLogger(InitializeXtaService.class);
    private final String wsdlUrlString;

    public InitializeXtaService(String wsdlUrlString) {
        this.wsdlUrlString = wsdlUrlString;
    }

    @Override
    public void logRetryWarning(int retryCount, Exception ex) {
        LOGGER.warn("Retrying after exception during attempt " + retryCount + " of InitializeXtaService: " + ex.getMessage());
    }

    @Override
    public XTAService call() throws XTAWSTechnicalProblemException, PermissionDeniedException, InvalidMessageIDException, MalformedURLException {
        // A malformed string makes new URL throw MalformedURLException, which call() declares and
        // passes to its caller.
        var wsdlURL = new URL(wsdlUrlString);
        return new XTAService(wsdlURL);
    }
}
