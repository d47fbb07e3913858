/*
 * Requests the transport report for one message from the XTA management port as a retryable task.
 * call() wraps the message id in a WS-Addressing AttributedURIType and builds the party from group
 * id and user UUID. It passes both, with the identity token, to getTransportReport and returns the
 * report unchanged.
 */
package com.norravio.fydlox.ben.callables;

import com.norravio.fydlox.ben.types.PartyHelper;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.ixnotec.transport.xta._211.InvalidMessageIDException;
import de.ixnotec.transport.xta._211.ManagementIdentityTokenPortType;
import de.ixnotec.transport.xta._211.PermissionDeniedException;
import de.ixnotec.transport.xta._211.TransportReport;
import de.ixnotec.transport.xta._211.XTAWSTechnicalProblemException;

import org.apache.cxf.ws.addressing.AttributedURIType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetTransportReport extends LoggingCallable<TransportReport> {
    private static final Logger LOGGER = LogManager.getLogger(GetTransportReport.class);
    private final ManagementIdentityTokenPortType port;
    private final String groupId;
    private final String userUUID;
    private final String messageId;
    private final byte[] idToken;

    public GetTransportReport(ManagementIdentityTokenPortType port, String groupId, String userUUID, String messageId, byte[] idToken) {
        this.port = port;
        this.groupId = groupId;
        this.userUUID = userUUID;
        this.messageId = messageId;
        this.idToken = idToken;
    }

    @Override
    public void logRetryWarning(int retryCount, Exception ex) {
        // This follows the format of the other callables' warnings, with the message id
        // identifying which report lookup is being retried.
        LOGGER.warn("Retrying after exception during attempt " + retryCount + " of GetTransportReport " + messageId + ": " + ex.getMessage());
    }

    @Override
    public TransportReport call() throws XTAWSTechnicalProblemException, PermissionDeniedException, InvalidMessageIDException {
        // The management port takes the message id as a WS-Addressing URI element rather than a
        // plain string, so it is wrapped here with the id as its value.
        var attributedURIType = new AttributedURIType();
        attributedURIType.setValue(messageId);
        var partyType = PartyHelper.buildPartyType(groupId, userUUID);
        return port.getTransportReport(attributedURIType, partyType, idToken);
    }
}
