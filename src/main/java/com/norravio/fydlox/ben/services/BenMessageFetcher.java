/*
 * Fetches new inbound and outbound messages from one or more mailbox group ids for a time window,
 * archives each through MessageProcessor, and builds a per-message MailboxResult. Listings from
 * all group ids are merged by message id, and each message is then downloaded through the group
 * ids that listed it. Messages whose transport report shows them still ongoing, and messages that
 * failed, are kept in retry lists stored in the target folder. Later runs of fetchNewMessages
 * retry them and move them between the lists. A password for confidential messages is fetched
 * lazily on first need and cached on the instance.
 */
package com.norravio.fydlox.ben.services;

import com.norravio.fydlox.ben.callables.GetMessage;
import com.norravio.fydlox.ben.callables.GetTransportReport;
import com.norravio.fydlox.ben.message.ListFetcher;
import com.norravio.fydlox.ben.message.MessageProcessingResult;
import com.norravio.fydlox.ben.message.MessageProcessor;
import com.norravio.fydlox.ben.message.dto.MessageListItem;
import com.norravio.fydlox.ben.message.dto.MessageToArchiveLater;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MessageArchiveStatus;
import com.norravio.fydlox.common.constants.MessageDirection;
import com.norravio.fydlox.common.constants.MessageError;
import com.norravio.fydlox.common.dto.MailboxResult;
import com.norravio.fydlox.common.dto.MessageResult;
import com.norravio.fydlox.common.exceptions.FaultyCertificateFilepathException;
import com.norravio.fydlox.common.services.ConfidentialPasswordService;
import com.norravio.fydlox.common.services.MessageRetryService;
import com.norravio.fydlox.common.services.SecureStorageService;
import com.norravio.fydlox.common.utilities.MailboxResultHelper;
import com.norravio.fydlox.common.utilities.Retryer;
import com.norravio.fydlox.common.utilities.TimeHelpers;

import de.ixnotec.transport.xta._211.ManagementIdentityTokenPortType;
import de.ixnotec.transport.xta._211.MsgBoxIdentityTokenPortType;
import de.ixnotec.transport.xta._211.TransportReport;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.activation.DataHandler;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the connection, credentials and configuration for one mailbox. fetchNewMessages is the
 * only public entry point; the other methods run inside it.
 */
public class BenMessageFetcher {

    private static final Logger LOGGER = LogManager.getLogger(BenMessageFetcher.class);

    /**
     * Port used for listing and for downloading message content through GetMessage.
     */
    private final MsgBoxIdentityTokenPortType msgBoxPort;
    /**
     * Port used only for GetTransportReport requests.
     */
    private final ManagementIdentityTokenPortType managementPort;
    private final byte[] benToken;
    /**
     * Group ids in priority order: on every path, when more than one group id could serve a
     * message, they are tried in this order.
     */
    private final List<String> groupIds;
    private final String userUUID;
    private final String targetFolder;
    /**
     * Handed on to MessageProcessor, which needs them to process downloaded messages.
     */
    private final List<PrivateKey> privateKeys;
    private final MailboxConfiguration benConfig;

    /**
     * Source of the confidential password; the constructor replaces null with
     * retrieveConfidentialPassword.
     */
    private final Supplier<String> confidentialPasswordSupplier;
    /**
     * Lazily filled cache of the supplier's result. It is kept on the instance, so it also holds
     * across several fetchNewMessages calls on the same fetcher.
     */
    private String confidentialPassword;

    public BenMessageFetcher(MsgBoxIdentityTokenPortType msgBoxPort,
                             ManagementIdentityTokenPortType managementPort,
                             byte[] benToken,
                             List<String> groupIds,
                             String userUUID,
                             String targetFolder,
                             List<PrivateKey> privateKeys,
                             MailboxConfiguration benConfig) {
        // Passes a null supplier, so the password comes from ConfidentialPasswordService when a
        // message first needs it.
        this(msgBoxPort, managementPort, benToken, groupIds, userUUID, targetFolder, privateKeys, benConfig, null);
    }

    public BenMessageFetcher(MsgBoxIdentityTokenPortType msgBoxPort,
                             ManagementIdentityTokenPortType managementPort,
                             byte[] benToken,
                             List<String> groupIds,
                             String userUUID,
                             String targetFolder,
                             List<PrivateKey> privateKeys,
                             MailboxConfiguration benConfig,
                             Supplier<String> confidentialPasswordSupplier) {
        this.msgBoxPort = msgBoxPort;
        this.managementPort = managementPort;
        this.benToken = benToken;
        this.groupIds = groupIds;
        this.userUUID = userUUID;
        this.targetFolder = targetFolder;
        this.privateKeys = privateKeys;
        this.benConfig = benConfig;
        // With no supplier given, the default creates a new ConfidentialPasswordService each time
        // it is called. The cache in confidentialPasswordSupplierWithCache keeps that to once for
        // each non-null result.
        this.confidentialPasswordSupplier = confidentialPasswordSupplier != null
                ? confidentialPasswordSupplier
                : this::retrieveConfidentialPassword;
    }

    /**
     * Runs three phases in a fixed order: new messages, then stored ongoing messages, then stored
     * failed messages. It writes the retry lists only after all three phases have finished. The
     * four lists collect changes instead of writing each change at once.
     */
    public MailboxResult fetchNewMessages(XMLGregorianCalendar startTime, XMLGregorianCalendar endTime) {
        MailboxResult result = new MailboxResult();
        MessageRetryService messageRetryService = new MessageRetryService();
        List<MessageToArchiveLater> newOngoingMessages = new ArrayList<>();
        List<MessageToArchiveLater> newFailedMessages = new ArrayList<>();
        List<MessageToArchiveLater> noLongerOngoingMessages = new ArrayList<>();
        List<MessageToArchiveLater> noLongerFailedMessages = new ArrayList<>();

        // Messages that fail here go into newFailedMessages, which is written to disk only at the
        // end. retryFailedMessages loads the stored list, so it does not retry them again in this
        // same run.
        fetchAndArchiveNewMessages(result, startTime, endTime, newOngoingMessages, newFailedMessages);
        // This phase can add to newFailedMessages when a stored ongoing message finally fails. It
        // records the move in noLongerOngoingMessages.
        retryOngoingMessages(result, messageRetryService, newOngoingMessages, newFailedMessages, noLongerOngoingMessages);
        // This phase can move a stored failed message into newOngoingMessages. That is why the
        // appends run after it.
        retryFailedMessages(result, messageRetryService, newOngoingMessages, noLongerFailedMessages);
        try {
            // All four writes share one try block. An IOException in an earlier write skips the
            // later ones, and the error is only logged.
            messageRetryService.appendToOngoingMessageList(targetFolder, newOngoingMessages);
            messageRetryService.appendToFailedMessageList(targetFolder, newFailedMessages);
            messageRetryService.removeFromOngoingMessageList(targetFolder, noLongerOngoingMessages);
            messageRetryService.removeFromFailedMessageList(targetFolder, noLongerFailedMessages);
        } catch (IOException ex) {
            LOGGER.error("Failed to save ongoing messages to archive later.", ex);
        }
        // The raw per-message results and counts are summarized by MailboxResultHelper before they
        // are returned.
        return MailboxResultHelper.analyzeAndSummarizeResult(result);
    }

    private void fetchAndArchiveNewMessages(MailboxResult result,
                                            XMLGregorianCalendar startTime,
                                            XMLGregorianCalendar endTime,
                                            List<MessageToArchiveLater> newOngoingMessages,
                                            List<MessageToArchiveLater> newFailedMessages) {
        // List messages across every configured group id and union by message id so we
        // send the minimum number of GetMessage requests. Two different group ids can
        // report the same message id as delivered to both mailboxes, so dedupe by id.
        // The order of iteration matters when processing a message: members are tried
        // in the order they appear in `groupIds`, and we don't archive any message twice.
        Map<String, MessageListItem> itemsById = new LinkedHashMap<>();
        // The first direction seen for each id wins. Inbound is listed first, so a message listed
        // in both directions counts as inbound.
        Map<String, MessageDirection> directionById = new LinkedHashMap<>();
        // Group ids that listed each message, in the order they were queried, which is the order
        // of groupIds.
        Map<String, LinkedHashSet<String>> ownerGroupIdsById = new LinkedHashMap<>();
        // Every queried group id gets an entry, even when its listing is empty or failed. This
        // matters for the dominant group id check below.
        Map<String, java.util.Set<String>> messageIdsByGroupId = new LinkedHashMap<>();
        for (MessageDirection direction : List.of(MessageDirection.inbound, MessageDirection.outbound)) {
            for (String candidateGroupId : groupIds) {
                // A listing failure yields an empty list, so one group id that fails to list does
                // not stop the others.
                List<MessageListItem> messages = listMessages(direction, candidateGroupId, startTime, endTime);
                java.util.Set<String> idsForGroupId = messageIdsByGroupId
                        .computeIfAbsent(candidateGroupId, k -> new LinkedHashSet<>());
                for (MessageListItem item : messages) {
                    String messageId = item.getMessageId();
                    idsForGroupId.add(messageId);
                    // The first MessageListItem seen for an id is kept and used for all later
                    // processing of that message.
                    itemsById.putIfAbsent(messageId, item);
                    MessageDirection existingDirection = directionById.putIfAbsent(messageId, direction);
                    if (existingDirection != null && existingDirection != direction) {
                        LOGGER.warn(
                                "Message {} was listed as both {} and {}; treating it as {}",
                                messageId, existingDirection, direction, existingDirection);
                    }
                    ownerGroupIdsById
                            .computeIfAbsent(messageId, k -> new LinkedHashSet<>())
                            .add(candidateGroupId);
                }
            }
        }

        // A live key view of itemsById. The map is no longer changed after the listing loop, so it
        // is stable here.
        java.util.Set<String> allMessageIds = itemsById.keySet();
        // Picks the first group id whose own listing covers every message found. Example: groupIds
        // [A, B], A lists {m1, m2} and B lists {m2}, so A is chosen. If B also listed m3, neither
        // covers all, and each message falls back to its own owners. With no messages at all, the
        // first group id matches, because containsAll of an empty set is true.
        String dominantGroupId = groupIds.stream()
                .filter(g -> messageIdsByGroupId.getOrDefault(g, Set.of()).containsAll(allMessageIds))
                .findFirst()
                .orElse(null);
        // The message is only logged when there is a real choice, that is, when more than one
        // group id is configured.
        if (dominantGroupId != null && groupIds.size() > 1) {
            LOGGER.info("Group id {} already lists every message found this run; using it exclusively for downloads", dominantGroupId);
        }

        // Counts come from directionById, so a message listed by several group ids or in both
        // directions is counted once. The long counts are cast to int for MailboxResult.
        long incomingCount = directionById.values().stream().filter(MessageDirection.inbound::equals).count();
        long outgoingCount = directionById.values().stream().filter(MessageDirection.outbound::equals).count();
        result.setIncomingMessageTotalCount((int) incomingCount);
        result.setOutgoingMessageTotalCount((int) outgoingCount);
        LOGGER.info("Found {} new inbound messages and {} new outbound messages across {} group id(s)",
                incomingCount, outgoingCount, groupIds.size());

        // Iteration follows LinkedHashMap insertion order: inbound messages first, then in listing
        // order across group ids.
        for (var entry : itemsById.entrySet()) {
            String messageId = entry.getKey();
            MessageListItem message = entry.getValue();
            MessageDirection direction = directionById.get(messageId);
            // Without a dominant group id, candidates are the groups that listed this message,
            // kept in groupIds order. In the example with m3, m1 tries [A], m2 tries [A, B] and m3
            // tries [B].
            List<String> candidateGroupIds = dominantGroupId != null
                    ? List.of(dominantGroupId)
                    : groupIds.stream().filter(ownerGroupIdsById.get(messageId)::contains).toList();
            // Inbound messages are dated by their initial fetch time and outbound messages by
            // their initial send time. The same value feeds both the readable text and the archive
            // timestamp.
            XMLGregorianCalendar messageDatetime = MessageDirection.inbound.equals(direction) ? message.getInitialFetch() : message.getInitialSend();
            // Outbound messages show the configured display name as sender, since the mailbox
            // itself wrote them.
            String senderOrAuthorName = MessageDirection.inbound.equals(direction) ? message.getAuthor() : benConfig.getDisplayName();
            try {
                processNewMessage(message, direction, result, newOngoingMessages, newFailedMessages, messageDatetime, senderOrAuthorName, candidateGroupIds);
            } catch (FaultyCertificateFilepathException ex) {
                throw ex;
            } catch (Exception ex) {
                LOGGER.error("Exception archiving " + direction + " message " + messageId, ex);
                appendResult(result, direction, generateMessageResult(message, MessageArchiveStatus.FAILURE, MessageError.UNKNOWN_ERROR, messageDatetime, senderOrAuthorName));
                newFailedMessages.add(MessageToArchiveLater.fromMessageListItemAndDirection(message, direction));
            }
        }
    }

    /**
     * Returns a mutable copy of the listing, or an immutable empty list on any failure. Callers
     * only read the result.
     */
    private List<MessageListItem> listMessages(MessageDirection direction,
                                               String candidateGroupId,
                                               XMLGregorianCalendar startTime,
                                               XMLGregorianCalendar endTime) {
        try {
            LOGGER.info("Fetching new {} messages for group id {}", direction, candidateGroupId);
            return new ArrayList<>(ListFetcher.fetch(msgBoxPort, benToken, candidateGroupId, userUUID, direction, startTime, endTime));
        } catch (Exception ex) {
            LOGGER.error("Failed to fetch " + direction + " messages for group id " + candidateGroupId + ".", ex);
            return List.of();
        }
    }

    /**
     * Tries each candidate group id in turn until an outcome other than HARD_FAILURE occurs. Only
     * hard failures move on to the next group id.
     */
    private void processNewMessage(MessageListItem message, MessageDirection direction, MailboxResult result,
                                   List<MessageToArchiveLater> newOngoingMessages,
                                   List<MessageToArchiveLater> newFailedMessages,
                                   XMLGregorianCalendar messageDatetime,
                                   String senderOrAuthorName,
                                   List<String> candidateGroupIds) {
        // Stays UNKNOWN_ERROR only if the loop never records a hard failure. With a non-empty
        // candidate list, the fallthrough always carries the last group id's error.
        MessageError lastError = MessageError.UNKNOWN_ERROR;
        // Candidate lists built by fetchAndArchiveNewMessages hold at least one group id, because
        // each listed message has at least one owner.
        for (int i = 0; i < candidateGroupIds.size(); i++) {
            String candidateGroupId = candidateGroupIds.get(i);
            var attempt = attemptArchiveMessage(candidateGroupId, message, direction);
            // Each terminal outcome returns at once, so a message gets at most one result entry
            // and enters at most one retry list.
            switch (attempt.outcome()) {
                case SUCCESS -> {
                    appendResult(result, direction, generateMessageResult(message, MessageArchiveStatus.SUCCESS, null, messageDatetime, senderOrAuthorName));
                    return;
                }
                case ONGOING -> {
                    newOngoingMessages.add(MessageToArchiveLater.fromMessageListItemAndDirection(message, direction));
                    LOGGER.info("Found ongoing " + direction + " message " + message.getMessageId());
                    return;
                }
                // Outbound messages with status 3 are dropped without a result entry or a retry
                // list entry, so they vanish from both the report and later runs.
                case SKIPPED_ERROR_STATUS -> {
                    return;
                }
                case SKIPPED_CONFIDENTIAL -> {
                    appendResult(result, direction, generateMessageResult(message, MessageArchiveStatus.FAILURE, MessageError.CONFIDENTIAL_MESSAGE_NOT_ARCHIVED, messageDatetime, senderOrAuthorName));
                    newFailedMessages.add(MessageToArchiveLater.fromMessageListItemAndDirection(message, direction));
                    return;
                }
                // Only HARD_FAILURE reaches this branch. Its error is kept so the final failure
                // reports the most recent cause.
                default -> {
                    lastError = attempt.error();
                    if (i < candidateGroupIds.size() - 1) {
                        LOGGER.warn("Group id {} failed to archive {} message {}; trying next candidate group id",
                                candidateGroupId, direction, message.getMessageId());
                    }
                }
            }
        }
        // Reached only when every candidate group id hard-failed. The message is reported with the
        // last error and queued in the failed list.
        appendResult(result, direction, generateMessageResult(message, MessageArchiveStatus.FAILURE, lastError, messageDatetime, senderOrAuthorName));
        newFailedMessages.add(MessageToArchiveLater.fromMessageListItemAndDirection(message, direction));
    }

    /**
     * The result of trying one message with one group id. Callers decide, per phase, which result
     * entry and retry list each outcome leads to.
     */
    private enum ArchiveAttemptOutcome {
        SUCCESS,
        ONGOING,
        SKIPPED_ERROR_STATUS,
        SKIPPED_CONFIDENTIAL,
        HARD_FAILURE
    }

    /**
     * The error is set only for HARD_FAILURE and is null for every other outcome.
     */
    private record ArchiveAttemptResult(ArchiveAttemptOutcome outcome, MessageError error) {
        static ArchiveAttemptResult forOutcome(ArchiveAttemptOutcome outcome) {
            return new ArchiveAttemptResult(outcome, null);
        }

        static ArchiveAttemptResult hardFailure(MessageError error) {
            return new ArchiveAttemptResult(ArchiveAttemptOutcome.HARD_FAILURE, error);
        }
    }

    /**
     * Fetches the transport report and decides from its status what to do. A report with no
     * status, or a status of zero, yields ONGOING without downloading anything. Any other status
     * leads to a download and processing.
     */
    private ArchiveAttemptResult attemptArchiveMessage(String candidateGroupId, MessageListItem message, MessageDirection direction) {
        // Both requests use the candidate group id, so the same message may succeed through one
        // group id after failing through another.
        GetTransportReport getTransportReport = new GetTransportReport(managementPort, candidateGroupId, userUUID, message.getMessageId(), benToken);
        TransportReport transportReport;
        try {
            // A thrown exception and a null report are handled the same way: both become a
            // DOWNLOAD_ERROR hard failure, so the caller can try the next group id.
            transportReport = Retryer.retry(getTransportReport, 4);
        } catch (Exception ex) {
            LOGGER.error("Failed to fetch transport report " + message.getMessageId() + " using group id " + candidateGroupId, ex);
            transportReport = null;
        }
        if (transportReport == null) {
            LOGGER.error("Null transport report for message " + message.getMessageId() + " using group id " + candidateGroupId);
            return ArchiveAttemptResult.hardFailure(MessageError.DOWNLOAD_ERROR);
        } else if (transportReport.getMessageStatus() != null && !BigInteger.ZERO.equals(transportReport.getMessageStatus().getStatus())) {
            // Status 3, which the logs call an ERROR status, is skipped for outbound messages
            // only. Inbound messages with it are still downloaded and archived.
            if (BigInteger.valueOf(3).equals(transportReport.getMessageStatus().getStatus())) {
                if (!MessageDirection.inbound.equals(direction)) {
                    LOGGER.info("Found outgoing message with ERROR status in transport report. Not archiving " + message.getMessageId());
                    return ArchiveAttemptResult.forOutcome(ArchiveAttemptOutcome.SKIPPED_ERROR_STATUS);
                } else {
                    LOGGER.warn("Found incoming message with ERROR status in transport report. Attempting to archive " + message.getMessageId());
                }
            }
            // Reached for every non-zero status, not only 3.
            GetMessage getMessage = new GetMessage(msgBoxPort, candidateGroupId, userUUID, message.getMessageId(), benToken);
            DataHandler handler;
            try {
                // Failure to download is a DOWNLOAD_ERROR, the same as a failed report, so both
                // let the caller fall back to another group id.
                handler = Retryer.retry(getMessage, 4);
            } catch (Exception ex) {
                LOGGER.error("Failed to fetch message " + message.getMessageId() + " using group id " + candidateGroupId, ex);
                return ArchiveAttemptResult.hardFailure(MessageError.DOWNLOAD_ERROR);
            }
            if (handler == null) {
                LOGGER.error("Failed to fetch message with id " + message.getMessageId() + " using group id " + candidateGroupId);
                return ArchiveAttemptResult.hardFailure(MessageError.DOWNLOAD_ERROR);
            }
            try {
                // The cached supplier is passed in so MessageProcessor asks for the password only
                // when it meets a message that needs it. Later messages then reuse the cached
                // value.
                var processingResult = MessageProcessor.processMessageWithTransportReport(handler, direction, targetFolder, privateKeys, message, transportReport, benConfig, confidentialPasswordSupplierWithCache());
                // Any processing result other than SKIPPED_CONFIDENTIAL counts as SUCCESS.
                if (processingResult == MessageProcessingResult.SKIPPED_CONFIDENTIAL) {
                    return ArchiveAttemptResult.forOutcome(ArchiveAttemptOutcome.SKIPPED_CONFIDENTIAL);
                }
            } catch (FaultyCertificateFilepathException ex) {
                throw ex;
            } catch (Exception ex) {
                LOGGER.error("Failed to process message with id " + message.getMessageId() + " using group id " + candidateGroupId, ex);
                return ArchiveAttemptResult.hardFailure(MessageError.DECRYPTION_ERROR);
            }
            return ArchiveAttemptResult.forOutcome(ArchiveAttemptOutcome.SUCCESS);
        }
        // A report with a null status or a status of zero ends here, so the message is treated as
        // still in progress.
        return ArchiveAttemptResult.forOutcome(ArchiveAttemptOutcome.ONGOING);
    }

    /**
     * Retries each message stored in the ongoing list. A message that reaches a final state is
     * recorded in noLongerOngoingMessages so it is removed from the stored list at the end.
     */
    private void retryOngoingMessages(MailboxResult result,
                                      MessageRetryService messageRetryService,
                                      List<MessageToArchiveLater> newOngoingMessages,
                                      List<MessageToArchiveLater> newFailedMessages,
                                      List<MessageToArchiveLater> noLongerOngoingMessages) {
        // If the list cannot be loaded, the error is logged and the phase runs on an empty list,
        // so new-message results are still returned.
        List<MessageToArchiveLater> oldOngoingMessages = new ArrayList<>();
        try {
            oldOngoingMessages.addAll(messageRetryService.loadOngoingMessageList(targetFolder));
        } catch (IOException ex) {
            LOGGER.error("Exception loading old ongoing messages.", ex);
        }
        if (!oldOngoingMessages.isEmpty()) {
            LOGGER.info("Checking {} previously found messages with ongoing status", oldOngoingMessages.size());
        }
        oldOngoingMessages.forEach(message -> {
            // The stored direction string must match a MessageDirection constant. Otherwise
            // valueOf throws before the try block, outside the per-message handling.
            MessageDirection direction = MessageDirection.valueOf(message.getDirection());
            try {
                retryOneMessage(message, direction, result, noLongerOngoingMessages, newFailedMessages);
            } catch (FaultyCertificateFilepathException ex) {
                throw ex;
            } catch (Exception ex) {
                LOGGER.error("Exception archiving ongoing message " + message.getMessageId(), ex);
                appendResult(result, direction, generateMessageResult(message, MessageArchiveStatus.FAILURE, MessageError.UNKNOWN_ERROR));
                noLongerOngoingMessages.add(message);
                newFailedMessages.add(message);
            }
        });
    }

    /**
     * Retries each message stored in the failed list. Only messages that reach SUCCESS, ONGOING or
     * SKIPPED_ERROR_STATUS leave that list.
     */
    private void retryFailedMessages(MailboxResult result,
                                     MessageRetryService messageRetryService,
                                     List<MessageToArchiveLater> newOngoingMessages,
                                     List<MessageToArchiveLater> noLongerFailedMessages) {
        List<MessageToArchiveLater> oldFailedMessages = new ArrayList<>();
        try {
            oldFailedMessages.addAll(messageRetryService.loadFailedMessageList(targetFolder));
        } catch (IOException ex) {
            LOGGER.error("Exception loading old failed messages.", ex);
        }
        if (!oldFailedMessages.isEmpty()) {
            LOGGER.info("Checking {} previously found messages that could not be archived", oldFailedMessages.size());
        }
        // The direction string is parsed before the try block, the same as in
        // retryOngoingMessages.
        oldFailedMessages.forEach(message -> {
            MessageDirection direction = MessageDirection.valueOf(message.getDirection());
            try {
                retryOneFailedMessage(message, direction, result, newOngoingMessages, noLongerFailedMessages);
            } catch (FaultyCertificateFilepathException ex) {
                throw ex;
            } catch (Exception ex) {
                LOGGER.error("Exception archiving previously failed message " + message.getMessageId(), ex);
            }
        });
    }

    /**
     * Stored messages keep no record of which group ids listed them, so every configured group id
     * is tried in order. The stored record is turned into a MessageListItem for
     * attemptArchiveMessage.
     */
    private void retryOneMessage(MessageToArchiveLater message, MessageDirection direction, MailboxResult result, List<MessageToArchiveLater> noLongerOngoingMessages, List<MessageToArchiveLater> newFailedMessages) {
        MessageListItem item = MessageListItem.fromMessageToArchiveLaterAndDirection(message, direction);
        MessageError lastError = MessageError.UNKNOWN_ERROR;
        // An empty groupIds skips the loop, and the message is reported as UNKNOWN_ERROR and moved
        // to the failed list.
        for (int i = 0; i < groupIds.size(); i++) {
            String candidateGroupId = groupIds.get(i);
            var attempt = attemptArchiveMessage(candidateGroupId, item, direction);
            switch (attempt.outcome()) {
                case SUCCESS -> {
                    appendResult(result, direction, generateMessageResult(message, MessageArchiveStatus.SUCCESS, null));
                    noLongerOngoingMessages.add(message);
                    return;
                }
                // A message that is still ongoing gets no result entry and stays in the stored
                // ongoing list, because nothing is added to either change list.
                case ONGOING -> {
                    LOGGER.debug("Previously ongoing message still ongoing: {}", message.getMessageId());
                    return;
                }
                case SKIPPED_ERROR_STATUS -> {
                    LOGGER.debug("Found message with ERROR status in transport report. Not archiving {}", message.getMessageId());
                    noLongerOngoingMessages.add(message);
                    return;
                }
                case SKIPPED_CONFIDENTIAL -> {
                    appendResult(result, direction, generateMessageResult(message, MessageArchiveStatus.FAILURE, MessageError.CONFIDENTIAL_MESSAGE_NOT_ARCHIVED));
                    noLongerOngoingMessages.add(message);
                    newFailedMessages.add(message);
                    return;
                }
                // As with new messages, only hard failures fall through to the next group id.
                default -> {
                    lastError = attempt.error();
                    if (i < groupIds.size() - 1) {
                        LOGGER.warn("Group id {} failed to archive ongoing message {}; trying next candidate group id",
                                candidateGroupId, message.getMessageId());
                    }
                }
            }
        }
        // After every group id hard-failed, the message moves from the ongoing list to the failed
        // list and is reported with the last error.
        appendResult(result, direction, generateMessageResult(message, MessageArchiveStatus.FAILURE, lastError));
        noLongerOngoingMessages.add(message);
        newFailedMessages.add(message);
    }

    /**
     * Unlike retryOneMessage, a message that fails through every group id adds no result entry and
     * no list change, so it stays in the stored failed list silently.
     */
    private void retryOneFailedMessage(MessageToArchiveLater message, MessageDirection direction, MailboxResult result, List<MessageToArchiveLater> newOngoingMessages, List<MessageToArchiveLater> noLongerFailedMessages) {
        MessageListItem item = MessageListItem.fromMessageToArchiveLaterAndDirection(message, direction);
        // Group ids are tried in configured order. The first outcome other than HARD_FAILURE ends
        // the loop.
        for (int i = 0; i < groupIds.size(); i++) {
            String candidateGroupId = groupIds.get(i);
            var attempt = attemptArchiveMessage(candidateGroupId, item, direction);
            switch (attempt.outcome()) {
                case SUCCESS -> {
                    appendResult(result, direction, generateMessageResult(message, MessageArchiveStatus.SUCCESS, null));
                    noLongerFailedMessages.add(message);
                    return;
                }
                case ONGOING -> {
                    // The message moves from the failed list to the ongoing list, so the next run
                    // checks it as ongoing.
                    LOGGER.info("Previously failed message now ongoing: " + message.getMessageId());
                    noLongerFailedMessages.add(message);
                    newOngoingMessages.add(message);
                    return;
                }
                case SKIPPED_ERROR_STATUS -> {
                    LOGGER.info("Found previously failed message with ERROR status in transport report. Not archiving " + message.getMessageId());
                    noLongerFailedMessages.add(message);
                    return;
                }
                // A confidential skip is reported as a failure each time but is not removed from
                // the failed list, so it is tried again on every run.
                case SKIPPED_CONFIDENTIAL -> {
                    appendResult(result, direction, generateMessageResult(message, MessageArchiveStatus.FAILURE, MessageError.CONFIDENTIAL_MESSAGE_NOT_ARCHIVED));
                    return;
                }
                // The last group id's failure is only logged. The message keeps its place in the
                // failed list for the next run.
                default -> {
                    if (i < groupIds.size() - 1) {
                        LOGGER.info("Group id {} failed to archive previously failed message {}; trying next candidate group id",
                                candidateGroupId, message.getMessageId());
                    } else {
                        LOGGER.info("Still failed to archive previously failed message {}", message.getMessageId());
                    }
                }
            }
        }
    }

    /**
     * Wraps the supplier so it is called at most once per fetcher while it returns a non-null
     * value. A null result is not cached, so the supplier is asked again on the next call.
     */
    private Supplier<String> confidentialPasswordSupplierWithCache() {
        return () -> {
            // The check and the assignment are not synchronized. The shown code uses the cache
            // only from the thread running fetchNewMessages.
            if (confidentialPassword == null) {
                confidentialPassword = confidentialPasswordSupplier.get();
            }
            return confidentialPassword;
        };
    }

    /**
     * Builds a new secure storage service and password service on each call and asks for the
     * password of the configured mailbox.
     */
    private String retrieveConfidentialPassword() {
        return new ConfidentialPasswordService(SecureStorageService.create()).retrieveConfidentialPassword(benConfig);
    }

    /**
     * Any direction other than outbound, including null, is recorded as incoming.
     */
    private static void appendResult(MailboxResult result, MessageDirection direction, MessageResult messageResult) {
        if (MessageDirection.outbound.equals(direction)) {
            result.appendOutgoingMessageResult(messageResult);
        } else {
            result.appendIncomingMessageResult(messageResult);
        }
    }

    /**
     * Builds the result for a freshly listed message. With id m1, time T and sender X, the
     * readable text is "m1 - T - X" followed by a newline. With a null sender it is "m1 - T "
     * followed by a newline.
     */
    private static MessageResult generateMessageResult(MessageListItem message, MessageArchiveStatus status, MessageError error, XMLGregorianCalendar messageDatetime, String senderOrAuthorName) {
        MessageResult messageResult = new MessageResult();
        messageResult.setMessageId(message.getMessageId());
        messageResult.setStatus(status);
        if (error != null) {
            messageResult.setErrorCode(error);
        }
        String messageTime = TimeHelpers.formatTimeForHumans(messageDatetime);
        // The dash is added only when there is a name. The sender field itself still receives the
        // raw value, which may be null.
        String senderOrAuthor = senderOrAuthorName == null ? "" : String.format("- %s", senderOrAuthorName);
        messageResult.setUserReadableMessageInformation(String.format("%s - %s %s\n", message.getMessageId(), messageTime, senderOrAuthor));
        messageResult.setMessageTimestamp(TimeHelpers.formatTimeForArchivedMessages(messageDatetime));
        messageResult.setSender(senderOrAuthorName);
        return messageResult;
    }

    /**
     * Builds the result for a stored retry entry. It takes the time and sender from the stored
     * record instead of the listing.
     */
    private static MessageResult generateMessageResult(MessageToArchiveLater message, MessageArchiveStatus status, MessageError error) {
        MessageResult messageResult = new MessageResult();
        messageResult.setMessageId(message.getMessageId());
        messageResult.setStatus(status);
        if (error != null) {
            messageResult.setErrorCode(error);
        }
        String messageTime = TimeHelpers.formatTimeForHumans(message.getTimestampAsXMLDate());
        // Unlike the other overload, the correspondent goes into the text as is, without a dash
        // prefix or null handling. With id m1, time T and correspondent X, the text is "m1 - T X"
        // followed by a newline.
        String senderOrAuthor = message.getCorrespondent();
        messageResult.setUserReadableMessageInformation(String.format("%s - %s %s\n", message.getMessageId(), messageTime, senderOrAuthor));
        messageResult.setMessageTimestamp(TimeHelpers.formatTimeForArchivedMessages(message.getTimestampAsXMLDate()));
        messageResult.setSender(senderOrAuthor);
        return messageResult;
    }
}
