/*
 * Wraps remote mailbox calls for one session ID. Each remote wrapper builds a callable from its
 * arguments plus the session ID, runs it through Retryer, and turns any failure into a BeaFault
 * that carries only the message. The incoming and outgoing queries find a folder by name in the
 * folder structure of a SAFE-ID and walk it and its child folders depth first. They collect
 * message overviews inside a time window, then sort the collection by timestamp. The static
 * comparators can also be used on their own.
 */
package com.norravio.fydlox.bea.util;

import com.norravio.fydlox.bea.callables.GetAttachments;
import com.norravio.fydlox.bea.callables.GetFolderOverview;
import com.norravio.fydlox.bea.callables.GetFolderStructure;
import com.norravio.fydlox.bea.callables.GetMessage;
import com.norravio.fydlox.bea.callables.GetMessageJournal;
import com.norravio.fydlox.bea.callables.GetPostboxes;
import com.norravio.fydlox.bea.callables.GetProcessCards;
import com.norravio.fydlox.bea.callables.GetUserName;
import com.norravio.fydlox.bea.callables.GetVerificationResult;
import com.norravio.fydlox.bea.callables.LookupAddressee;
import com.norravio.fydlox.common.utilities.Retryer;

import de.brak.bea.application.dto.soap.dto.AttachmentSoapDTO;
import de.brak.bea.application.dto.soap.dto.FolderFilterCriteriaSoapDTO;
import de.brak.bea.application.dto.soap.dto.FolderSoapDTO;
import de.brak.bea.application.dto.soap.dto.JournalListSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageOverviewSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageProcessCardSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageResponseSoapDTO;
import de.brak.bea.application.dto.soap.dto.PostboxesSoapDTO;
import de.brak.bea.application.dto.soap.dto.VerificationResultSoapDTO;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.LookupAddresseeResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceUtil {

    /**
     * Passed to every callable; this class never changes it.
     */
    private final String sessionId;

    private static final Logger LOGGER = LogManager.getLogger(ServiceUtil.class);
    /** Compares by instant; a missing time sorts after every present one. */
    private static final Comparator<XMLGregorianCalendar> TIME_NULLS_LAST =
            Comparator.nullsLast(Comparator.comparing(XMLGregorianCalendar::toGregorianCalendar));

    public ServiceUtil(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Throws NoSuchElementException, not BeaFault, when no listed folder is named posteingang in
     * any letter case; child folders are reached only through the recursion.
     */
    public List<MessageOverviewSoapDTO> getIncomingMessagesSince(XMLGregorianCalendar startTime, XMLGregorianCalendar endTime, String safeId) throws BeaFault {
        List<MessageOverviewSoapDTO> messageList = new ArrayList<>();
        List<FolderSoapDTO> folders = getFolderStructure(safeId);

        FolderSoapDTO inbox = folders.stream().filter(f -> f.getName().equalsIgnoreCase("posteingang")).findFirst().orElseThrow();
        addMessagesRecursively(inbox, messageList, startTime, endTime);

        // Incoming messages sort by received time first; the returned list is unmodifiable.
        return messageList.stream().sorted(ServiceUtil::compareByReceivedOrSent).toList();
    }

    public List<MessageOverviewSoapDTO> getOutgoingMessagesSince(XMLGregorianCalendar startTime, XMLGregorianCalendar endTime, String safeId) throws BeaFault {
        List<MessageOverviewSoapDTO> messageList = new ArrayList<>();
        List<FolderSoapDTO> folders = getFolderStructure(safeId);

        // Same path as the incoming query, but it starts from the folder named gesendet.
        FolderSoapDTO sent = folders.stream().filter(f -> f.getName().equalsIgnoreCase("gesendet")).findFirst().orElseThrow();
        addMessagesRecursively(sent, messageList, startTime, endTime);

        // Sent time takes priority here, with received time as the fallback.
        return messageList.stream().sorted(ServiceUtil::compareBySentOrReceived).toList();
    }

    /**
     * Compares each item's received time, or its sent time when it has none. Items without any
     * timestamp sort last and keep their relative order under the stable sort.
     */
    public static int compareByReceivedOrSent(MessageOverviewSoapDTO item1, MessageOverviewSoapDTO item2) {
        XMLGregorianCalendar time1 = item1.getReceived() != null ? item1.getReceived() : item1.getSent();
        XMLGregorianCalendar time2 = item2.getReceived() != null ? item2.getReceived() : item2.getSent();
        return TIME_NULLS_LAST.compare(time1, time2);
    }

    /**
     * Mirror of compareByReceivedOrSent with sent time preferred. Example: an item with only a
     * received time of 10:00 sorts before one sent at 11:00, and items with neither time come
     * last.
     */
    public static int compareBySentOrReceived(MessageOverviewSoapDTO item1, MessageOverviewSoapDTO item2) {
        XMLGregorianCalendar time1 = item1.getSent() != null ? item1.getSent() : item1.getReceived();
        XMLGregorianCalendar time2 = item2.getSent() != null ? item2.getSent() : item2.getReceived();
        return TIME_NULLS_LAST.compare(time1, time2);
    }

    @SuppressWarnings("rawtypes")
    private void addMessagesRecursively(FolderSoapDTO folder, List<MessageOverviewSoapDTO> runningList, XMLGregorianCalendar startTime, XMLGregorianCalendar endTime) throws BeaFault {
        // The server-side filter covers the sent range. The local filter below tests delivery
        // time, falling back to sent time and then received time.
        FolderFilterCriteriaSoapDTO folderFilterCriteria = new FolderFilterCriteriaSoapDTO();
        folderFilterCriteria.setSentFrom(startTime);
        folderFilterCriteria.setSentTo(endTime);

        // Each folder in the tree costs its own retried overview call.
        GetFolderOverview getFolderOverview = new GetFolderOverview(folder.getId(), folderFilterCriteria, sessionId);

        try {
            List<MessageOverviewSoapDTO> messageOverview = Retryer.retry(getFolderOverview, 5);

            runningList.addAll(messageOverview.stream().filter(message -> {
                XMLGregorianCalendar messageTime = message.getZugegangen();
                if (messageTime == null) {
					LOGGER.warn("beA Message " + message.getMessageId() + " has null delivery time. Falling back to sent time.");
					messageTime = message.getSent();
				}
                if (messageTime == null) {
					LOGGER.warn("beA Message " + message.getMessageId() + " has null sent time. Falling back to received time.");
					messageTime = message.getReceived();
				}
                if (messageTime == null) {
					LOGGER.error("beA Message " + message.getMessageId() + " has no usable timestamp.");
					// Messages with no timestamp at all are kept, not dropped, so they reach the
					// caller and sort last.
					return true;
				}
				// Both bounds are exclusive. Example: with start 10:00 and end 12:00, a message at
				// exactly 10:00 or 12:00 is dropped and one at 10:01 is kept.
				return (startTime.toGregorianCalendar().compareTo(messageTime.toGregorianCalendar()) < 0) && (endTime.toGregorianCalendar().compareTo(messageTime.toGregorianCalendar()) > 0);
			}).toList());

            // Runs after this folder's messages are added, so before sorting, a parent's messages
            // come before its children's.
            folder.getChildFolder().forEach(childFolder -> {
                try {
                    addMessagesRecursively(childFolder, runningList, startTime, endTime);
                } catch (BeaFault e) {
                    LOGGER.error("Failed to add messages recursively from folder " + childFolder.getName(), e);
                    // forEach cannot throw the checked BeaFault, so it is wrapped here. The catch
                    // below turns it back into a BeaFault whose message is the wrapped exception's
                    // text, and a failure in any subfolder stops the whole walk.
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception ex) {
            // Also catches failures from Retryer and from the filter; only the message text
            // survives.
            throw new BeaFault(ex.getMessage());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<FolderSoapDTO> getFolderStructure(String safeId) throws BeaFault {
        // Checked before the try, so a null or empty SAFE-ID fails with the library's own
        // exception instead of BeaFault.
        ObjectUtils.requireNonEmpty(safeId, "SAFE-ID can not be null or empty");
        GetFolderStructure getFolderStructure = new GetFolderStructure(safeId, sessionId);
        try {
            return Retryer.retry(getFolderStructure, 5);
        } catch (Exception ex) {
            throw new BeaFault(ex.getMessage());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public MessageResponseSoapDTO getMessage(long messageId) throws BeaFault {
        GetMessage getMessage = new GetMessage(messageId, sessionId);
        try {
            return Retryer.retry(getMessage, 5);
        } catch (Exception ex) {
            throw new BeaFault(ex.getMessage());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<AttachmentSoapDTO> getAttachments(long messageId, List<String> attachmentReferences) throws BeaFault {
        GetAttachments getAttachments = new GetAttachments(messageId, attachmentReferences, sessionId);
        try {
            return Retryer.retry(getAttachments, 5);
        } catch (Exception ex) {
            throw new BeaFault(ex.getMessage());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public PostboxesSoapDTO getPostboxes() throws BeaFault {
        GetPostboxes getPostboxes = new GetPostboxes(sessionId);
        try {
            return Retryer.retry(getPostboxes, 5);
        } catch (Exception ex) {
            throw new BeaFault(ex.getMessage());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public JournalListSoapDTO getMessageJournal(long messageId) throws BeaFault {
        GetMessageJournal getMessageJournal = new GetMessageJournal(messageId, sessionId);
        try {
            return Retryer.retry(getMessageJournal, 5);
        } catch (Exception ex) {
            throw new BeaFault(ex.getMessage());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<MessageProcessCardSoapDTO> getProcessCards(List<Long> messageIds) throws BeaFault {
        GetProcessCards getProcessCards = new GetProcessCards(messageIds, sessionId);
        try {
            return Retryer.retry(getProcessCards, 5);
        } catch (Exception ex) {
            throw new BeaFault(ex.getMessage());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public VerificationResultSoapDTO getVerificationResult(Long messageId) throws BeaFault {
        GetVerificationResult getVerificationResult = new GetVerificationResult(messageId, sessionId);

        try {
            return Retryer.retry(getVerificationResult, 5);
        } catch (Exception ex) {
            throw new BeaFault(ex.getMessage());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void markMessageAsExported(long messageId) throws BeaFault {
        // Reuses GetMessage with an extra true argument and discards the returned message; any
        // marking effect comes from that callable.
        GetMessage getMessage = new GetMessage(messageId, sessionId, true);
        try {
            Retryer.retry(getMessage, 5);
        } catch (Exception ex) {
            throw new BeaFault(ex.getMessage());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public LookupAddresseeResponse lookupAddressee(String safeId) throws BeaFault {
        LookupAddressee lookupAddressee = new LookupAddressee(safeId, sessionId);
        try {
            return Retryer.retry(lookupAddressee, 5);
        } catch (Exception ex) {
            throw new BeaFault(ex.getMessage());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public String getUserName(String identitySafeId) throws BeaFault {
        GetUserName getUserName = new GetUserName(identitySafeId, sessionId);
        try {
            // A null response reaches getUsername inside the try, so it also surfaces as BeaFault.
            return Retryer.retry(getUserName, 5).getUsername();
        } catch (Exception ex) {
            throw new BeaFault(ex.getMessage());
        }
    }

}
