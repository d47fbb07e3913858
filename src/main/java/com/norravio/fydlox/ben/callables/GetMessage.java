/*
 * Fetches one message's content from an XTA message box as a retryable task. The constructor
 * captures the port, party identifiers, message id and identity token. call() turns these into a
 * request and a party, invokes the port's getMessage and returns the payload as a DataHandler.
 * logRetryWarning is the hook a retrying runner uses to report failed attempts.
 */
package com.norravio.fydlox.ben.callables;

import com.norravio.fydlox.ben.types.MessageRequestHelper;
import com.norravio.fydlox.ben.types.PartyHelper;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.ixnotec.transport.xta._211.InvalidMessageIDException;
import de.ixnotec.transport.xta._211.MsgBoxIdentityTokenPortType;
import de.ixnotec.transport.xta._211.PermissionDeniedException;
import de.ixnotec.transport.xta._211.XTAWSTechnicalProblemException;

import eu.calvilia.ws._2008._05.transport.MsgBoxResponseType;
import eu.calvilia.ws._2014._10.transport.MessageMetaData;

import javax.activation.DataHandler;
import javax.xml.ws.Holder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetMessage extends LoggingCallable<DataHandler> {
    private static final Logger LOGGER = LogManager.getLogger(GetMessage.class);
    private final MsgBoxIdentityTokenPortType port;
    private final String groupId;
    private final String userUUID;
    private final String messageId;
    /**
     * The token array is stored as given and passed unchanged to the port on every call.
     */
    private final byte[] idToken;

    public GetMessage(MsgBoxIdentityTokenPortType port, String groupId, String userUUID, String messageId, byte[] idToken) {
        this.port = port;
        this.groupId = groupId;
        this.userUUID = userUUID;
        this.messageId = messageId;
        this.idToken = idToken;
    }

    @Override
    public void logRetryWarning(int retryCount, Exception ex) {
        // Only the exception message is logged, not its stack trace; the message id ties the
        // warning to a specific fetch.
        LOGGER.warn("Retrying after exception during attempt " + retryCount + " of GetMessage " + messageId + ": " + ex.getMessage());
    }

    @Override
    public DataHandler call() throws XTAWSTechnicalProblemException, PermissionDeniedException, InvalidMessageIDException {
        var messageFetchRequest = MessageRequestHelper.buildMessageRequest(messageId);
        var partyType = PartyHelper.buildPartyType(groupId, userUUID);
        // getMessage reports metadata and message-box status through these JAX-WS Holder
        // out-parameters; both are filled by the call but never read, and only the returned
        // content is used.
        var metaDataHolder = new Holder<MessageMetaData>();
        var messageContentHolder = new Holder<MsgBoxResponseType>();
        var response = port.getMessage(messageFetchRequest, partyType, idToken, metaDataHolder, messageContentHolder);
        return response.getContentContainer().getMessage().getValue();
    }
}
