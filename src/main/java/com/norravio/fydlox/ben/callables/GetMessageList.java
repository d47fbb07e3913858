/*
 * Retrieves the status list of an XTA message box as a retryable task and turns each returned
 * metadata entry into a MessageListItem. The caller builds the request and party, so call() only
 * issues getStatusList with the identity token and maps the result. Every attempt repeats exactly
 * the same request.
 */
package com.norravio.fydlox.ben.callables;

import com.norravio.fydlox.ben.message.dto.MessageListItem;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.ixnotec.transport.xta._211.MsgBoxIdentityTokenPortType;
import de.ixnotec.transport.xta._211.PermissionDeniedException;
import de.ixnotec.transport.xta._211.XTAWSTechnicalProblemException;

import eu.calvilia.ws._2008._05.transport.MsgBoxResponseType;
import eu.calvilia.ws._2008._05.transport.MsgBoxStatusListRequestType;
import eu.calvilia.ws._2014._10.transport.PartyType;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.ws.Holder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetMessageList extends LoggingCallable<List<MessageListItem>> {
    private static final Logger LOGGER = LogManager.getLogger(GetMessageList.class);
    private final MsgBoxIdentityTokenPortType port;
    private final MsgBoxStatusListRequestType listRequest;
    private final PartyType partyType;
    private final byte[] idToken;

    public GetMessageList(MsgBoxIdentityTokenPortType port, MsgBoxStatusListRequestType listRequest, PartyType partyType, byte[] idToken) {
        this.port = port;
        this.listRequest = listRequest;
        this.partyType = partyType;
        this.idToken = idToken;
    }

    @Override
    public void logRetryWarning(int retryCount, Exception ex) {
        // No message id exists here, so the warning carries only the attempt number and the
        // exception message.
        LOGGER.warn("Retrying after exception during attempt " + retryCount + " of GetMessageList: " + ex.getMessage());
    }

    @Override
    public List<MessageListItem> call() throws XTAWSTechnicalProblemException, PermissionDeniedException {
        // getStatusList needs this out-parameter for the message-box response; its contents are
        // not read.
        var responseType = new Holder<MsgBoxResponseType>();
        var response = this.port.getStatusList(this.listRequest, this.partyType, this.idToken, responseType);
        // Items keep the service's order; ListFetcher sorts them. An empty metadata list yields an
        // empty list.
        return response.getMessageMetaData().stream().map(MessageListItem::fromMessageMetaData).collect(Collectors.toList());
    }
}
