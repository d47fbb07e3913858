/*
 * Fetches a message box's status list for one direction and time window, retries the web-service
 * call, and returns the items sorted. It builds the request and party, wraps them in a
 * GetMessageList task, and hands that to Retryer.retry. The result is sorted with
 * MessageListItem.compareByInitialFetchOrSend. Any failure, including one while building the
 * request, surfaces as a RuntimeException wrapping the cause.
 */
package com.norravio.fydlox.ben.message;

import com.norravio.fydlox.ben.callables.GetMessageList;
import com.norravio.fydlox.ben.message.dto.MessageListItem;
import com.norravio.fydlox.ben.types.PartyHelper;
import com.norravio.fydlox.ben.types.StatusListRequestHelper;
import com.norravio.fydlox.common.constants.MessageDirection;
import com.norravio.fydlox.common.utilities.Retryer;

import de.ixnotec.transport.xta._211.MsgBoxIdentityTokenPortType;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListFetcher {
    private static final Logger LOGGER = LogManager.getLogger(ListFetcher.class);

    public static List<MessageListItem> fetch(MsgBoxIdentityTokenPortType port,
                                                     byte[] idToken,
                                                     String groupId,
                                                     String userUUID,
                                                     MessageDirection direction,
                                                     XMLGregorianCalendar startTime,
                                                     XMLGregorianCalendar endTime) {
        try {
            var listRequest = StatusListRequestHelper.buildListRequest(direction, startTime, endTime);
            var partyType = PartyHelper.buildPartyType(groupId, userUUID);
            var getMessageList = new GetMessageList(port, listRequest, partyType, idToken);
            // An exception escaping the retries is logged briefly here and rethrown, so the outer
            // handler logs it a second time with its stack trace.
            try {
                // Up to 6 attempts; each retry is logged through GetMessageList.logRetryWarning.
                var unsorted = Retryer.retry(getMessageList, 5);
                // Stream.toList returns an unmodifiable list, so callers must copy it before
                // changing it.
                return unsorted
                        .stream()
                        .sorted(MessageListItem::compareByInitialFetchOrSend)
                        .toList();
            } catch (Exception ex) {
                LOGGER.error("Failed to fetch");
                throw ex;
            }
        } catch (Exception ex) {
            LOGGER.error("Exception fetching list", ex);
            // Wrapping means fetch throws only unchecked exceptions, and even a RuntimeException
            // is wrapped again, so callers must inspect getCause for the real error.
            throw new RuntimeException(ex);
        }
    }
}
