/*
 * Archives beA mailbox messages from a time window into local folders, zip files or
 * password-protected 7z files. archiveMessages builds a validation client and a toolkit helper
 * once, fetches inbound and then outbound message overviews, drops ids it has already seen, and
 * passes each message through archiveMessage, collecting one MessageResult per message into a
 * MailboxResult. For each message, decryptAndSaveMessage runs a fixed sequence of private steps
 * that share one BeaMessageContext: decrypt into a fresh temporary staging folder, write
 * attachments and generated reports there, then move, zip or encrypt that folder into the
 * configured save folders. If a step throws or returns early, the staging folder and any partial
 * archive targets are deleted, and only a SUCCESS status marks the message as exported on the
 * server.
 */
package com.norravio.fydlox.bea.services;

import com.norravio.fydlox.bea.callables.GetVerificationConfig;
import com.norravio.fydlox.bea.helpers.BeaXjustizTransformer;
import com.norravio.fydlox.bea.helpers.ExportBuilder;
import com.norravio.fydlox.bea.helpers.OsciMessageBuilder;
import com.norravio.fydlox.bea.util.KSWToolkitUtil;
import com.norravio.fydlox.bea.util.ServiceUtil;
import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.configuration.MessageFolderName;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.common.constants.MessageArchiveStatus;
import com.norravio.fydlox.common.constants.MessageDirection;
import com.norravio.fydlox.common.constants.MessageError;
import com.norravio.fydlox.common.dto.MailboxResult;
import com.norravio.fydlox.common.dto.MessageFolderNameMetadata;
import com.norravio.fydlox.common.dto.MessageMetadata;
import com.norravio.fydlox.common.dto.MessageResult;
import com.norravio.fydlox.common.dto.SaveFolders;
import com.norravio.fydlox.common.parsers.XmlParser;
import com.norravio.fydlox.common.services.ConfidentialPasswordService;
import com.norravio.fydlox.common.services.FailedArchiveService;
import com.norravio.fydlox.common.services.SecureStorageService;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.common.utilities.MailboxResultHelper;
import com.norravio.fydlox.common.utilities.Retryer;
import com.norravio.fydlox.common.utilities.TimeHelpers;
import com.norravio.fydlox.common.utilities.ZipHelper;
import com.norravio.fydlox.ui.AppConfig;

import de.brak.bea.application.dto.soap.dto.AttachmentSoapDTO;
import de.brak.bea.application.dto.soap.dto.JournalListSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageContactSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageOverviewSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageResponseSoapDTO;
import de.brak.bea.application.dto.soap.dto.VerificationConfigSoapDTO;
import de.brak.bea.application.dto.soap.dto.VerificationResultSoapDTO;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.ksw_validation.dto.v1.ValidationApi;
import de.governikus.bea.beaPayload.kanzleisoftware.KanzleiMessage;
import de.governikus.bea.beaToolkit.BeaToolkitContext;
import de.governikus.bea.kswtoolkit.exceptions.KSWToolkitException;
import de.governikus.bea.kswtoolkit.soapclient.ServiceProvider;
import de.governikus.bea.kswtoolkit.validation.ConditionalDecoder;
import de.governikus.bea.kswtoolkit.validation.ValidationFeignApi;
import de.governikus.bea.kswtoolkit.validation.result.ValidateMessageResult;

import feign.Feign;
import feign.http2client.Http2Client;
import feign.jackson.JacksonEncoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance is bound to a single MailboxConfiguration, and its cached confidential password
 * lasts as long as the instance.
 */
public class BeaMessageArchiver {

    private static final Logger LOGGER = LogManager.getLogger(BeaMessageArchiver.class);
    /**
     * Supplies the session id, safe id, display name, save folder settings and
     * confidential-message option; finalizeMessageFolder also writes the default folder name parts
     * back into it when they are unset.
     */
    private final MailboxConfiguration beaConfig;
    private final ExportBuilder exportBuilder;
    private final OsciMessageBuilder osciMessageBuilder;
    /**
     * Returns the password used to 7z-encrypt confidential messages; archiveEncryptedFolder calls
     * it only when a confidential message is archived encrypted.
     */
    private final Supplier<String> confidentialPasswordSupplier;
    /**
     * Used only to record confidential messages that were skipped because the configuration says
     * not to archive them.
     */
    private final FailedArchiveService failedArchiveService = new FailedArchiveService();

    /**
     * Filled on the first call of retrieveConfidentialPassword. If the lookup returns null, the
     * field stays null and the next call tries the lookup again.
     */
    private String confidentialPassword;

    public BeaMessageArchiver(MailboxConfiguration beaConfig, ExportBuilder exportBuilder,
                              OsciMessageBuilder osciMessageBuilder) {
        // Passing null makes the other constructor fall back to this instance's caching password
        // lookup.
        this(beaConfig, exportBuilder, osciMessageBuilder, null);
    }

    public BeaMessageArchiver(MailboxConfiguration beaConfig, ExportBuilder exportBuilder,
                              OsciMessageBuilder osciMessageBuilder,
                              Supplier<String> confidentialPasswordSupplier) {
        this.beaConfig = beaConfig;
        this.exportBuilder = exportBuilder;
        this.osciMessageBuilder = osciMessageBuilder;
        // The method reference is bound to this instance, so the fallback reads this archiver's
        // beaConfig and fills its own confidentialPassword cache.
        this.confidentialPasswordSupplier = confidentialPasswordSupplier != null
                ? confidentialPasswordSupplier : this::retrieveConfidentialPassword;
    }

    /**
     * Failures on single messages become FAILURE results instead of exceptions, so one bad message
     * does not stop the rest; a failure to list one direction leaves that list empty and its total
     * count unset.
     */
    public MailboxResult archiveMessages(XMLGregorianCalendar startTime, XMLGregorianCalendar endTime) {
        final MailboxResult result = new MailboxResult();
        ServiceUtil serviceUtil = new ServiceUtil(beaConfig.getLogin().getSessionId());
        ValidationApi validationApi = null;

        // Try to create the validation API for verification result generation
        try {
            // Retryer is given a count of 5 for the config call; the base URL it returns with
            // "/v1" appended becomes the validation endpoint.
            GetVerificationConfig getVerificationConfig = new GetVerificationConfig(beaConfig.getLogin().getSessionId());
            VerificationConfigSoapDTO verificationConfig = Retryer.retry(getVerificationConfig, 5);
            String validationUrl = verificationConfig.getBaseURL() + "/v1";
            // The interceptor below calls jsessionidManager.get() on every request, so each call
            // sends the session cookie current at send time rather than the one current now.
            var jsessionidManager = SessionUtil.getInstance().getJsessionidManager();

            // Initialize BeaToolkitContext with trust certificates
            initBeaToolkitTrustCertificates();

            // Use the bundled application certificate as client certificate for the validation API
            SSLContext validationSslContext = null;
            // Any failure here, such as missing config values, a failed decryption or an
            // unreadable keystore, only logs a warning and leaves validationSslContext null, which
            // selects the toolkit default below.
            try {
                String key = AppConfig.getInstance().getDecryptionKey();
                String encKey = AppConfig.getInstance().getBeaEncryptedKey();
                if (key != null && encKey != null) {
                    String decrypted = AppConfig.decrypt(encKey, key);
                    if (decrypted != null) {
                        // The decrypted config value is Base64 text of a PKCS12 keystore; its key
                        // managers make the client present that certificate, while the null trust
                        // manager argument keeps the platform's default trust.
                        byte[] certBytes = Base64.decodeBase64(decrypted);
                        KeyStore ks = KeyStore.getInstance("PKCS12");
                        ks.load(new ByteArrayInputStream(certBytes), "<KEYSTORE_PASSWORD>".toCharArray());
                        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                        kmf.init(ks, "<KEYSTORE_PASSWORD>".toCharArray());
                        validationSslContext = SSLContext.getInstance("TLS");
                        validationSslContext.init(kmf.getKeyManagers(), null, null);
                        LOGGER.info("Using bundled application certificate for validation API");
                    }
                }
            } catch (Exception certEx) {
                LOGGER.warn("Could not set up bundled certificate for validation API", certEx);
            }

            // Fall back to the toolkit's default SSL context if the bundled certificate is unavailable
            if (validationSslContext == null) {
                validationSslContext = ServiceProvider.SSL_CONTEXT;
            }

            // The 30-second limit applies only to opening the connection, not to waiting for
            // responses.
            HttpClient httpClient = HttpClient.newBuilder()
                    .sslContext(validationSslContext)
                    .connectTimeout(Duration.ofSeconds(30))
                    .build();

            // Builds a Feign client over Java's HTTP client that encodes request bodies with
            // Jackson and decodes responses with ConditionalDecoder.
            validationApi = Feign.builder()
                    .client(new Http2Client(httpClient))
                    .encoder(new JacksonEncoder())
                    .decoder(new ConditionalDecoder())
                    .requestInterceptor(rt -> rt.header("Cookie", "JSESSIONID=" + jsessionidManager.get()))
                    .target(ValidationFeignApi.class, validationUrl);
        } catch (Exception e) {
            // A missing validation API does not stop archiving; kswToolkitUtil is then built
            // without it.
            LOGGER.warn("Could not create validation API, verification reports may not be generated", e);
        }

        // Both constructor forms share the session id and AES handler; only the first also gets
        // the validation API.
        KSWToolkitUtil kswToolkitUtil = validationApi != null
                ? new KSWToolkitUtil(beaConfig.getLogin().getSessionId(), beaConfig.getAesHandler(), validationApi)
                : new KSWToolkitUtil(beaConfig.getLogin().getSessionId(), beaConfig.getAesHandler());
        // Shared by the inbound and outbound fetches, so an id listed in both is archived only
        // once, as inbound, because inbound is processed first.
        Set<Long> retrievedMessageIds = new HashSet<>();

        final List<MessageOverviewSoapDTO> incomingMessages = new ArrayList<>();
        try {
            // distinctMessages also drops ids repeated within this one list, and it records every
            // id it keeps in retrievedMessageIds.
            incomingMessages.addAll(distinctMessages(serviceUtil.getIncomingMessagesSince(
                            startTime, endTime, beaConfig.getSafeId()), retrievedMessageIds));
            // The total is counted after de-duplication, so skipped duplicates are not included.
            result.setIncomingMessageTotalCount(incomingMessages.size());
            LOGGER.info("Found " + incomingMessages.size() + " inbound messages");
        } catch (BeaFault ex) {
            LOGGER.error("Failed to fetch inbound messages: ", ex);
        }

        incomingMessages.forEach((MessageOverviewSoapDTO message) -> {
            try {
                // archiveMessage either returns a result or throws; the id is set here again so
                // that both paths carry it.
                MessageResult messageResult = archiveMessage(serviceUtil, kswToolkitUtil, message, MessageDirection.inbound);
                messageResult.setMessageId(message.getMessageId());
                result.appendIncomingMessageResult(messageResult);
            } catch (Exception ex) {
                LOGGER.error("Exception archiving inbound message " + message.getMessageId() + ": ", ex);
                // Builds a fallback result from the overview alone, because decryption may not
                // have happened. For id 42 and sender "A" the text is "42 - <time> - A" plus a
                // newline; with no sender it ends in a trailing space.
                MessageResult messageResult = new MessageResult();
                messageResult.setMessageId(message.getMessageId());
                messageResult.setStatus(MessageArchiveStatus.FAILURE);
                messageResult.setErrorCode(MessageError.UNKNOWN_ERROR);
                String messageTime = TimeHelpers.formatTimeForHumans(message.getReceived());
                String senderName = message.getSender() == null ? "" : String.format("- %s", message.getSender().getDisplayName());
                messageResult.setUserReadableMessageInformation(String.format("%s - %s %s\n", message.getMessageId(), messageTime, senderName));
                // For inbound messages the sender field holds the remote sender's display name, or
                // an empty string when the overview has no sender.
                messageResult.setSender(message.getSender() == null ? "" : message.getSender().getDisplayName());
                messageResult.setMessageTimestamp(TimeHelpers.formatTimeForArchivedMessages(message.getReceived()));
                result.appendIncomingMessageResult(messageResult);
            }
        });

        final List<MessageOverviewSoapDTO> outgoingMessages = new ArrayList<>();
        try {
            outgoingMessages.addAll(distinctMessages(serviceUtil.getOutgoingMessagesSince(
                            startTime, endTime, beaConfig.getSafeId()), retrievedMessageIds));
            result.setOutgoingMessageTotalCount(outgoingMessages.size());
            LOGGER.info("Found " + outgoingMessages.size() + " outbound messages");
        } catch (BeaFault ex) {
            LOGGER.error("Failed to fetch outbound messages: ", ex);
        }

        outgoingMessages.forEach((message) -> {
            try {
                // Shares kswToolkitUtil and serviceUtil with the inbound loop, so outbound
                // messages use the same session and validation client.
                MessageResult messageResult = archiveMessage(serviceUtil, kswToolkitUtil, message, MessageDirection.outbound);
                messageResult.setMessageId(message.getMessageId());
                result.appendOutgoingMessageResult(messageResult);
            } catch (Exception ex) {
                LOGGER.error("Exception archiving outbound message " + message.getMessageId(), ex);
                MessageResult messageResult = new MessageResult();
                messageResult.setMessageId(message.getMessageId());
                messageResult.setStatus(MessageArchiveStatus.FAILURE);
                messageResult.setErrorCode(MessageError.UNKNOWN_ERROR);
                // Outbound fallbacks use the sent time and show the recipient in the readable
                // text, while the sender field is this mailbox's own display name.
                String messageTime = TimeHelpers.formatTimeForHumans(message.getSent());
                final MessageContactSoapDTO recipient = message.getRecipient();
                String recipientName = recipient == null ? "" :
                        String
                                .format("- %s", recipient.getDisplayName());
                messageResult.setUserReadableMessageInformation(String.format("%s - %s %s\n", message.getMessageId(), messageTime, recipientName));
                messageResult.setSender(beaConfig.getDisplayName());
                messageResult.setMessageTimestamp(TimeHelpers.formatTimeForArchivedMessages(message.getSent()));
                result.appendOutgoingMessageResult(messageResult);
            }
        });

        // The raw per-message results are handed to MailboxResultHelper, and the summarized result
        // it returns is what callers receive.
        return MailboxResultHelper.analyzeAndSummarizeResult(result);
    }

    /**
     * Set.add returns false for an id already present, and it also records the id as a side
     * effect, so the order of calls decides which list keeps a shared id. Example: [1, 2] and then
     * [2, 3] against one set give [1, 2] and [3]. The result comes from Stream.toList and is
     * unmodifiable.
     */
    private List<MessageOverviewSoapDTO> distinctMessages(List<MessageOverviewSoapDTO> messages, Set<Long> retrievedMessageIds) {
        return messages.stream()
                .filter(message -> {
                    boolean isNewMessage = retrievedMessageIds.add(message.getMessageId());
                    if (!isNewMessage) {
                        LOGGER.warn("Skipping duplicate beA message {}", message.getMessageId());
                    }
                    return isNewMessage;
                })
                .toList();
    }

    /**
     * This check sees only the overview's flag; a message that is marked confidential only inside
     * its XJustiz content is caught later in decryptAndSaveMessage. A missing option throws
     * IllegalStateException, which the loop in archiveMessages turns into an UNKNOWN_ERROR result.
     */
    private MessageResult archiveMessage(ServiceUtil serviceUtil, KSWToolkitUtil kswToolkitUtil,
                                         MessageOverviewSoapDTO message, MessageDirection direction) {
        if (message.isConfidential()) {
            ConfidentialMessageArchivingOption option = beaConfig.getConfidentialMessageArchivingOption();
            if (option == null) {
                throw new IllegalStateException("No confidential-message archiving decision is configured");
            }
            if (option == ConfidentialMessageArchivingOption.DO_NOT_ARCHIVE) {
                return generateConfidentialMessageSkippedResult(message, direction);
            }
        }
        return decryptAndSaveMessage(serviceUtil, kswToolkitUtil, message, direction);
    }

    /**
     * Carries all state that flows through the different decryptAndSaveMessage stages.
     */
    private static final class BeaMessageContext {
        // Inputs
        final ServiceUtil serviceUtil;
        /**
         * Not null in practice: archiveMessages builds it before any message is processed, with or
         * without the validation API.
         */
        final KSWToolkitUtil kswToolkitUtil;
        final MessageOverviewSoapDTO message;
        final MessageDirection direction;

        // Accumulators
        final MessageResult messageResult = new MessageResult();
        /**
         * Filled by populatePartyNames, decryptMessageAndPrepareFolder and processXjustiz, and
         * read by finalizeMessageFolder to build the archive folder name.
         */
        final MessageMetadata messageMetadata = new MessageMetadata();
        /**
         * Stays false until decryptAndSaveMessage has read the XJustiz content;
         * finalizeMessageFolder uses it to pick plain, suffixed or encrypted archiving.
         */
        boolean confidential;

        // Populated by decryptMessageAndPrepareFolder
        MessageResponseSoapDTO messageDto;
        /**
         * Produced by the toolkit from messageDto; later steps read its subject and HTML business
         * card.
         */
        KanzleiMessage decryptedMessage;
        /**
         * Used for the year subfolder of the archive target; it is never null once set, because a
         * missing timestamp throws before it is assigned.
         */
        XMLGregorianCalendar messageTime;
        String formattedMessageTime;
        String initialMessageFolder;
        /**
         * Starts as the "message" subfolder of stagingRootPath; archiveEncryptedFolder re-points
         * it to the renamed folder so that cleanup finds it.
         */
        Path initialFolderPath;
        /**
         * Deleting this temporary directory also removes the working folder, because the working
         * folder always stays inside it.
         */
        Path stagingRootPath;

        // Populated by saveAttachments
        List<AttachmentSoapDTO> fullAttachments = List.of();
        /**
         * An empty string means no XJustiz content was found, and processXjustiz then does
         * nothing.
         */
        String xjustizXml = "";

        // Populated by saveVhn2Attachments
        String vhnXml = "";

        // Archive targets created while finalizing, removed again on failure
        final List<Path> archivePaths = new ArrayList<>();

        /**
         * Only the inputs are set here; the remaining fields start empty and are filled in step
         * order.
         */
        BeaMessageContext(ServiceUtil serviceUtil, KSWToolkitUtil kswToolkitUtil,
                          MessageOverviewSoapDTO message, MessageDirection direction) {
            this.serviceUtil = serviceUtil;
            this.kswToolkitUtil = kswToolkitUtil;
            this.message = message;
            this.direction = direction;
            this.confidential = false;
        }
    }

    /**
     * Decrypts a single beA message, saves all attachments and metadata, and archives it.
     *
     * <p>The procedure is split into steps, each implemented as a private helper method that
     * reads from and writes to a shared {@link BeaMessageContext}:
     * <ol>
     *   <li>{@link #populatePartyNames}             – resolve sender/recipient names from the overview DTO.</li>
     *   <li>{@link #decryptMessageAndPrepareFolder}  – fetch full message, decrypt it, create the temp folder.</li>
     *   <li>{@link #saveAttachments}                 – decrypt and persist all regular and XJustiz attachments.</li>
     *   <li>{@link #processXjustiz}                  – extract XJustiz metadata and write transformed HTML.</li>
     *   <li>{@link #saveVhn2Attachments}             – persist VHN2 attachments.</li>
     *   <li>{@link #saveBusinessCard}                – write the HTML business card.</li>
     *   <li>{@link #generateExportHtml}              – build and save the export HTML.</li>
     *   <li>{@link #generateOsciMessageXml}          – build and save the OSCI message XML.</li>
     *   <li>{@link #exportVerificationResult}        – save or locally generate the verification report.</li>
     *   <li>{@link #finalizeMessageFolder}           – rename/zip/encrypt as configured; set the status.</li>
     *   <li>{@link #cleanupStagingRoot}              – remove the temporary staging folder.</li>
     * </ol>
     */
    private MessageResult decryptAndSaveMessage(ServiceUtil serviceUtil, KSWToolkitUtil kswToolkitUtil,
                                                MessageOverviewSoapDTO message, MessageDirection direction) {
        BeaMessageContext ctx = new BeaMessageContext(serviceUtil, kswToolkitUtil, message, direction);

        // Runs outside the try block because it only reads the overview and the configuration and
        // creates nothing on disk that would need cleanup.
        populatePartyNames(ctx);
        // Becomes true only after the staging folder has been removed; an exception or the early
        // return below leaves it false, so the finally block deletes partial output.
        boolean archiveCompleted = false;
        try {
            decryptMessageAndPrepareFolder(ctx);
            saveAttachments(ctx);
            processXjustiz(ctx);
            // Checked again after the attachments are decrypted, because the XJustiz XML can mark
            // a message confidential even when the overview flag does not.
            ctx.confidential = ctx.message.isConfidential()
                    || XmlParser.isConfidentialXjustizMessage(ctx.xjustizXml);
            if (ctx.confidential) {
                ConfidentialMessageArchivingOption option =
                        beaConfig.getConfidentialMessageArchivingOption();
                if (option == null) {
                    throw new IllegalStateException("No confidential-message archiving decision is configured");
                }
                if (option == ConfidentialMessageArchivingOption.DO_NOT_ARCHIVE) {
                    // Returning here skips every later step, and because archiveCompleted is still
                    // false, the finally block deletes the decrypted staging folder.
                    return generateConfidentialMessageSkippedResult(message, direction);
                }
            }
            // The remaining steps only add files to the working folder, so finalizeMessageFolder
            // must come after all of them, and cleanupStagingRoot must come last.
            saveVhn2Attachments(ctx);
            saveBusinessCard(ctx);
            generateExportHtml(ctx);
            generateOsciMessageXml(ctx);
            exportVerificationResult(ctx);
            finalizeMessageFolder(ctx);
            cleanupStagingRoot(ctx);
            archiveCompleted = true;
        } catch (IOException e) {
            LOGGER.error("Failed to create directory structure", e);
            throw new RuntimeException(e);
        } catch (BeaFault e) {
            LOGGER.error("Bea Fault", e);
            throw new RuntimeException(e);
        } catch (KSWToolkitException e) {
            LOGGER.error("KSWToolkitException", e);
            throw new RuntimeException(e);
        } finally {
            if (!archiveCompleted) {
                // Deletes any archive targets already recorded as well as the staging folder.
                cleanupFailedArchive(ctx);
            }
        }

        // A FAILURE status or a null status leaves the message unmarked on the server; a failure
        // to mark it is only logged, and the result stays SUCCESS.
        if (MessageArchiveStatus.SUCCESS.equals(ctx.messageResult.getStatus())) {
            try {
                serviceUtil.markMessageAsExported(message.getMessageId());
            } catch (BeaFault e) {
                LOGGER.warn("Failed to mark message " + message.getMessageId() + " as exported on server", e);
            }
        }

        return ctx.messageResult;
    }

    /**
     * The password is looked up on first use only, through a ConfidentialPasswordService backed by
     * secure storage, and is then cached for this instance.
     */
    private String retrieveConfidentialPassword() {
        if (confidentialPassword == null) {
            confidentialPassword = new ConfidentialPasswordService(SecureStorageService.create())
                    .retrieveConfidentialPassword(beaConfig);
        }
        return confidentialPassword;
    }

    /**
     * Builds a FAILURE result with CONFIDENTIAL_MESSAGE_NOT_ARCHIVED and records it through
     * failedArchiveService; a failure to record it is only logged, and the result is still
     * returned.
     */
    private MessageResult generateConfidentialMessageSkippedResult(MessageOverviewSoapDTO message,
                                                                   MessageDirection direction) {
        MessageResult messageResult = new MessageResult();
        messageResult.setMessageId(message.getMessageId());
        messageResult.setStatus(MessageArchiveStatus.FAILURE);
        messageResult.setErrorCode(MessageError.CONFIDENTIAL_MESSAGE_NOT_ARCHIVED);

        // Inbound messages use the received time and fall back to Zugegangen; outbound messages
        // use the sent time and fall back to the received time. The value may still be null and is
        // passed on to the formatters as it is.
        XMLGregorianCalendar messageTime = MessageDirection.inbound.equals(direction)
                ? message.getReceived() : message.getSent();
        if (messageTime == null) {
            messageTime = MessageDirection.inbound.equals(direction)
                    ? message.getZugegangen() : message.getReceived();
        }
        String senderOrRecipient = MessageDirection.inbound.equals(direction)
                ? (message.getSender() == null ? "" : message.getSender().getDisplayName())
                : (message.getRecipient() == null ? "" : message.getRecipient().getDisplayName());

        // The text has three dash-separated parts, for example "42 - <time> - A" plus a newline,
        // where A is the sender for inbound messages and the recipient for outbound ones.
        messageResult.setUserReadableMessageInformation(String.format("%s - %s - %s\n",
                message.getMessageId(), TimeHelpers.formatTimeForHumans(messageTime), senderOrRecipient));
        messageResult.setMessageTimestamp(TimeHelpers.formatTimeForArchivedMessages(messageTime));
        messageResult.setSender(senderOrRecipient);
        try {
            failedArchiveService.appendFailedMessage(beaConfig, direction, messageResult);
        } catch (IOException ex) {
            LOGGER.error("Failed to record non-archived confidential beA message "
                    + message.getMessageId() + " in archive status", ex);
        }
        return messageResult;
    }

    /** Resolves sender and recipient party names from the message overview DTO. */
    private void populatePartyNames(BeaMessageContext ctx) {
        // An outbound message with a blank sender uses this mailbox's configured display name, and
        // an inbound message with a blank recipient does the same below; names that are still
        // blank leave the metadata field unset.
        String senderName = ctx.message.getSender() == null ? "" : ctx.message.getSender().getDisplayName();
        if (StringUtils.isBlank(senderName) && MessageDirection.outbound.equals(ctx.direction)) {
            senderName = beaConfig.getDisplayName();
        }
        if (StringUtils.isNotBlank(senderName)) {
            ctx.messageMetadata.setSenderName(senderName);
        }
        MessageContactSoapDTO recipient = ctx.message.getRecipient();
        String recipientName = recipient == null ? "" : recipient.getDisplayName();
        if (StringUtils.isBlank(recipientName) && MessageDirection.inbound.equals(ctx.direction)) {
            recipientName = beaConfig.getDisplayName();
        }
        if (StringUtils.isNotBlank(recipientName)) {
            ctx.messageMetadata.setRecipientName(recipientName);
        }
    }

    /**
     * Fetches the full message from the beA server, decrypts its metadata, populates
     * message metadata fields (subject, deliver/fetch times), determines the message
     * timestamp, and creates the temporary working folder.
     */
    private void decryptMessageAndPrepareFolder(BeaMessageContext ctx)
            throws BeaFault, KSWToolkitException, IOException {
        // The OSCI message id is preferred as the message safe id, and the numeric message id as
        // text is used only when the OSCI id is blank.
        ctx.messageResult.setMessageId(ctx.message.getMessageId());
        if (StringUtils.isNotBlank(ctx.message.getOsciMessageId())) {
            ctx.messageMetadata.setMessageSafeId(ctx.message.getOsciMessageId());
        } else {
            ctx.messageMetadata.setMessageSafeId(String.valueOf(ctx.message.getMessageId()));
        }

        // A server fault or a decryption failure here propagates, and the message then fails
        // through decryptAndSaveMessage's catch blocks.
        ctx.messageDto = ctx.serviceUtil.getMessage(ctx.message.getMessageId());
        ctx.decryptedMessage = ctx.kswToolkitUtil.decryptMessage(ctx.messageDto);
        String messageSubject = ctx.decryptedMessage.getSubject();
        // The decrypted subject goes into both the result and the metadata; processXjustiz may
        // later replace the metadata subject only.
        ctx.messageResult.setSubject(messageSubject);
        ctx.messageMetadata.setSubject(messageSubject);

        // Use deliver time for folder naming; fall back to sent time if deliver time unavailable
        XMLGregorianCalendar messageTime = ctx.message.getZugegangen();
        // Only Zugegangen is stored as the deliver time; the sent time fallback below is used for
        // naming but is not written into the metadata.
        if (messageTime != null) {
            ctx.messageMetadata.setDeliverTime(messageTime);
        } else {
            messageTime = ctx.message.getSent();
        }

        // Store the received time as fetch time
        XMLGregorianCalendar receivedTime = ctx.message.getReceived();
        if (receivedTime != null) {
            ctx.messageMetadata.setFetchTime(receivedTime);
        }

        // Fall back to the received time if the timestamp is missing
        if (messageTime == null) {
            messageTime = receivedTime;
        }

        if (messageTime == null) {
            // This is an unchecked exception, so it is not wrapped; it still triggers the cleanup
            // in decryptAndSaveMessage's finally block.
            throw new RuntimeException("Cannot process message " + ctx.message.getMessageId()
                    + " with subject '" + messageSubject + "' due to missing timestamp");
        }

        ctx.messageTime = messageTime;
        // The formatted time is passed to createArchivedTodayFile when the unzipped folder is
        // recorded.
        ctx.formattedMessageTime = TimeHelpers.formatTimeForFileName(messageTime);

        // Recorded in the context before any other file is created, so cleanup can delete the
        // staging folder even if a later line fails.
        Path stagingRootPath = FydloxUtility.createTemporaryDirectory(".fydlox-bea-");
        ctx.stagingRootPath = stagingRootPath;
        // The working folder is a separate subfolder so archiveEncryptedFolder can rename it with
        // resolveSibling and still keep it inside the staging root.
        ctx.initialFolderPath = stagingRootPath.resolve("message");
        ctx.initialMessageFolder = ctx.initialFolderPath.toString();
        Files.createDirectories(ctx.initialFolderPath);
    }

    /**
     * Downloads and decrypts all regular and XJustiz attachments for the message and
     * saves them to the temporary working folder. Extracts xjustiz_nachricht.xml content
     * for later use in metadata extraction and HTML transformation.
     */
    private void saveAttachments(BeaMessageContext ctx) throws BeaFault {
        // The AtomicReference lets the lambdas below replace the XML text. If more than one file
        // is named xjustiz_nachricht.xml, the last one read wins, and XJustiz attachments are read
        // after regular ones.
        AtomicReference<String> xjustizXmlReference = new AtomicReference<>("");
        // Attachment contents are downloaded only when the message lists attachment metadata;
        // otherwise fullAttachments stays an empty list and the loop below does nothing.
        if (ctx.messageDto.getAttachmentMetadata() != null && !ctx.messageDto.getAttachmentMetadata().isEmpty()) {
            List<String> attachmentRefs = ctx.messageDto.getAttachmentMetadata()
                    .stream().map(AttachmentSoapDTO::getReference).toList();
            ctx.fullAttachments = ctx.serviceUtil.getAttachments(ctx.message.getMessageId(), attachmentRefs);
        }
        // A decryption or move failure for a regular attachment is rethrown unchecked and fails
        // the whole message, whereas failures for XJustiz attachments below are only logged.
        ctx.fullAttachments.forEach(encryptedAttachment -> {
            try {
                File decryptedAttachment = ctx.kswToolkitUtil.decryptAttachment(encryptedAttachment, ctx.messageDto);
                // The XML is read before the move, while the decrypted file is still at the path
                // the toolkit returned; a read failure is only logged and the file is still moved.
                if ("xjustiz_nachricht.xml".equals(decryptedAttachment.getName())) {
                    try (FileInputStream attachmentStream = new FileInputStream(decryptedAttachment)) {
                        xjustizXmlReference.set(new String(attachmentStream.readAllBytes(), StandardCharsets.UTF_8));
                    } catch (Exception ex) {
                        LOGGER.error("Exception while parsing xjustiz_nachricht.xml", ex);
                    }
                }
                // The name is sanitized before moving, and because REPLACE_EXISTING is set, two
                // attachments that sanitize to the same name leave only the later file.
                Files.move(decryptedAttachment.toPath(), Path.of(
                        String.join(File.separator, ctx.initialMessageFolder,
                                FydloxUtility.replaceInvalidCharacters(decryptedAttachment.getName()))),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (KSWToolkitException e) {
                LOGGER.error("KSWToolkitException: ", e);
                throw new RuntimeException(e);
            } catch (IOException e) {
                LOGGER.error("IOException: ", e);
                throw new RuntimeException(e);
            }
        });

        // Process the XJustiz attachments of the message; failures here are only logged
        List<AttachmentSoapDTO> xjustizAttachments = ctx.messageDto.getXJustizAttachment();
        // Uses the same read-then-move order as the loop above, so an XJustiz copy of
        // xjustiz_nachricht.xml can overwrite a regular attachment of that name.
        if (xjustizAttachments != null && !xjustizAttachments.isEmpty()) {
            for (AttachmentSoapDTO xjustizAtt : xjustizAttachments) {
                try {
                    File attachment = ctx.kswToolkitUtil.decryptAttachment(xjustizAtt, ctx.messageDto);
                    if ("xjustiz_nachricht.xml".equals(attachment.getName())) {
                        try (FileInputStream inputStream = new FileInputStream(attachment)) {
                            xjustizXmlReference.set(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
                        } catch (Exception ex) {
                            LOGGER.error("Exception while parsing xjustiz_nachricht.xml from xjustiz attachment", ex);
                        }
                    }
                    Files.move(attachment.toPath(), Path.of(
                            String.join(File.separator, ctx.initialMessageFolder,
                                    FydloxUtility.replaceInvalidCharacters(attachment.getName()))),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (KSWToolkitException e) {
                    LOGGER.error("Failed to decrypt xjustiz attachment: ", e);
                } catch (IOException e) {
                    LOGGER.error("Failed to save xjustiz attachment: ", e);
                }
            }
        }

        // Stored as an empty string when no XML was read, which processXjustiz treats as absent.
        ctx.xjustizXml = xjustizXmlReference.get();
    }

    /**
     * Extracts XJustiz metadata (subject, sender/recipient references, processing number)
     * from the XJustiz XML and writes the transformed HTML preview file.
     * Must run after {@link #saveAttachments}.
     */
    private void processXjustiz(BeaMessageContext ctx) {
        // A blank XML string leaves the metadata as decryptMessageAndPrepareFolder filled it and
        // writes no HTML file.
        if (StringUtils.isBlank(ctx.xjustizXml)) {
            return;
        }

        // These values override the decrypted subject and add references used in folder naming;
        // the subject in messageResult stays the decrypted one.
        ctx.messageMetadata.setSubject(XmlParser.extractSubjectFromXjustiz(ctx.xjustizXml));
        ctx.messageMetadata.setSenderReference(XmlParser.extractSenderReferenceFromXjustiz(ctx.xjustizXml));
        ctx.messageMetadata.setRecipientReference(XmlParser.extractRecipientReferenceFromXjustiz(ctx.xjustizXml));
        ctx.messageMetadata.setProcessingNumber(XmlParser.extractProcessingNumberFromXjustiz(ctx.xjustizXml));

        // A transformation failure is only logged, and a null or empty HTML string produces no
        // file, so the message can still archive without the preview.
        try {
            String xjustizHtml = BeaXjustizTransformer.transformXjustizToHtml(ctx.xjustizXml);
            if (xjustizHtml != null && !xjustizHtml.isEmpty()) {
                Path xjustizHtmlPath = Path.of(String.join(File.separator, ctx.initialMessageFolder,
                        "xjustiz_nachricht.html"));
                Files.writeString(xjustizHtmlPath, xjustizHtml, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to transform xjustiz XML to HTML for message " + ctx.message.getMessageId(), e);
        }
    }

    /**
     * Saves all VHN2 attachments to the folder. Extracts vhn.xml for later use in export HTML
     * building.
     */
    private void saveVhn2Attachments(BeaMessageContext ctx) {
        // Each attachment's reference is used as its file name after sanitizing, but the vhn.xml
        // match below compares the reference before sanitizing.
        AtomicReference<String> vhnXmlRef = new AtomicReference<>("");

        ctx.messageDto.getVhn2Attachments().forEach((vhn2Attachment -> {
            try {
                String vhn2AttachmentName = vhn2Attachment.getReference();
                byte[] vhn2AttachmentData = vhn2Attachment.getData();
                Path filepath = Path.of(String.join(File.separator, ctx.initialMessageFolder,
                        FydloxUtility.replaceInvalidCharacters(vhn2AttachmentName)));
                // An IOException here is rethrown unchecked and fails the whole message, unlike
                // the best-effort export and report steps.
                Files.write(filepath, vhn2AttachmentData, StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);

                if ("vhn.xml".equals(vhn2AttachmentName)) {
                    vhnXmlRef.set(new String(vhn2AttachmentData, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                LOGGER.error("IOException: ", e);
                throw new RuntimeException(e);
            }
        }));

        ctx.vhnXml = vhnXmlRef.get();
    }

    /** Writes the HTML business card of the decrypted message to disk if present. */
    private void saveBusinessCard(BeaMessageContext ctx) {
        try {
            // An empty or null card only logs a warning; a write failure fails the whole message.
            String businessCardHtml = ctx.decryptedMessage.getHtmlBusinessCard();
            if (StringUtils.isNotEmpty(businessCardHtml)) {
                Path businessCardSavePath = Path.of(String.join(File.separator, ctx.initialMessageFolder,
                        ctx.message.getMessageId() + "_BusinessCard.html"));
                // Files.writeString without a charset argument writes UTF-8.
                Files.writeString(businessCardSavePath, businessCardHtml, StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            } else {
                LOGGER.warn("Business card empty for message " + ctx.message.getMessageId());
            }
        } catch (IOException e) {
            LOGGER.error("IOException: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches the message journal, resolves participant usernames, and
     * generates the export HTML.
     */
    private void generateExportHtml(BeaMessageContext ctx) {
        try {
            // Every exception in this method, including journal fetch failures, is caught below,
            // so a missing export HTML never fails the message.
            JournalListSoapDTO messageJournal = ctx.serviceUtil.getMessageJournal(ctx.message.getMessageId());

            // Resolve SafeIDs to usernames for journal participants
            Map<String, String> safeIdToUsername = new HashMap<>();
            if (messageJournal.getJournals() != null) {
                // Collecting the ids into a set first means each SafeID is looked up once, however
                // many journal entries mention it.
                Set<String> safeIds = new HashSet<>();
                messageJournal.getJournals().forEach(j -> {
                    if (j.getSourceIdentitySafeId() != null) safeIds.add(j.getSourceIdentitySafeId());
                    if (j.getTargetIdentitySafeId() != null) safeIds.add(j.getTargetIdentitySafeId());
                });

                for (String safeId : safeIds) {
                    try {
                        // A failed lookup leaves that SafeID out of the map, so the export builder
                        // gets no username for it.
                        safeIdToUsername.put(safeId, ctx.serviceUtil.getUserName(safeId));
                    } catch (Exception ex) {
                        LOGGER.warn("Could not resolve username for SafeID {}: {}", safeId, ex.getMessage());
                    }
                }
            }

            String exportHtml = exportBuilder.buildExportHtml(ctx.message, ctx.messageDto, ctx.decryptedMessage,
                    messageJournal, safeIdToUsername, ctx.vhnXml);
            // A null export HTML writes nothing; the message still archives without this file.
            if (exportHtml != null) {
                Path exportHtmlSavePath = Path.of(String.join(File.separator, ctx.initialMessageFolder,
                        ctx.message.getMessageId() + "_export.html"));
                Files.writeString(exportHtmlSavePath, exportHtml, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to generate export.html", e);
        }
    }

    /** Builds and writes the OSCI message XML (named after the message id) for the message. */
    private void generateOsciMessageXml(BeaMessageContext ctx) {
        try {
            // Prefer the received time, then the delivery time
            XMLGregorianCalendar osciReceptionTime = ctx.messageDto.getMetaData().getReceived();
            if (osciReceptionTime == null) {
                osciReceptionTime = ctx.messageDto.getMetaData().getZugegangen();
            }
            if (osciReceptionTime == null) {
                osciReceptionTime = ctx.message.getZugegangen();
            }

            byte[] authorCipherCert = null;
            try {
                String senderSafeId = ctx.messageDto.getSender().getMessageContact().getSafeId();
                // The cipher certificate is looked up only when the sender's SafeID differs from
                // this mailbox's SafeID; any failure in the lookup or in reading the sender chain
                // leaves it null.
                if (senderSafeId != null && !senderSafeId.equals(beaConfig.getSafeId())) {
                    authorCipherCert = ctx.serviceUtil.lookupAddressee(senderSafeId).getRecipientCertificate();
                }
            } catch (Exception ex) {
                LOGGER.warn("Could not look up sender cipher certificate for message "
                        + ctx.message.getMessageId(), ex);
            }

            Path osciFilePath = Path.of(String.join(File.separator, ctx.initialMessageFolder,
                    ctx.message.getMessageId() + ".xml"));
            // The builder writes the file at osciFilePath itself; any failure is only logged.
            osciMessageBuilder.buildOsciMessage(ctx.messageDto, ctx.kswToolkitUtil.getAesHandler(),
                    osciReceptionTime, beaConfig.getSafeId(), authorCipherCert, osciFilePath);
        } catch (Exception e) {
            LOGGER.error("Failed to generate OSCI message XML for message " + ctx.message.getMessageId(), e);
        }
    }

    /**
     * A server fault from the verification-result call propagates and fails the message, while
     * local generation never throws.
     */
    private void exportVerificationResult(BeaMessageContext ctx) throws IOException, BeaFault {
        LOGGER.debug("Exporting verification result");

        VerificationResultSoapDTO verificationResult =
                ctx.serviceUtil.getVerificationResult(ctx.message.getMessageId());

        // Try to save the server-side verification result first
        boolean verificationSaved = saveServerVerificationResult(ctx, verificationResult);

        // If the server didn't deliver a usable verification result, generate it locally.
        if (!verificationSaved) {
            generateLocalVerificationReport(ctx);
        }
    }

    /** Attempts to persist a server-provided verification result (PDF, HTML, and/or XML). */
    private boolean saveServerVerificationResult(BeaMessageContext ctx,
                                                 VerificationResultSoapDTO verificationResult) throws IOException {
        // Returns true only when a PDF or HTML report was written. XML alone does not count, so
        // local generation still runs and may overwrite the same XML file. Example: empty PDF,
        // non-empty HTML and XML writes both files and returns true.
        if (verificationResult == null) {
            LOGGER.warn("Verification result null for message " + ctx.message.getMessageId());
            return false;
        }

        boolean saved = false;
        byte[] serverPdf = verificationResult.getPdf();
        if (serverPdf != null && serverPdf.length > 0) {
            Path pdfPath = Path.of(String.join(File.separator, ctx.initialMessageFolder,
                    ctx.message.getMessageId() + "_VerificationReport.pdf"));
            Files.write(pdfPath, serverPdf, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            saved = true;
            LOGGER.debug("Saved server PDF verification report for message " + ctx.message.getMessageId());
        }

        // The HTML report is written only when no PDF was saved, so at most one of the two report
        // formats comes from the server.
        if (!saved) {
            String verificationResultHtml = verificationResult.getHtml();
            if (verificationResultHtml != null && !verificationResultHtml.isEmpty()) {
                Path htmlPath = Path.of(String.join(File.separator, ctx.initialMessageFolder,
                        ctx.message.getMessageId() + "_VerificationReport.html"));
                Files.writeString(htmlPath, verificationResultHtml);
                saved = true;
                LOGGER.debug("Saved server HTML verification report for message " + ctx.message.getMessageId());
            }
        }

        String serverXml = verificationResult.getXml();
        if (serverXml != null && !serverXml.isEmpty()) {
            Path xmlPath = Path.of(String.join(File.separator, ctx.initialMessageFolder,
                    "technisches_pruefprotokoll_vhn.xml.xml"));
            Files.writeString(xmlPath, serverXml, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            LOGGER.debug("Saved server XML technical protocol for message " + ctx.message.getMessageId());
        }

        return saved;
    }

    /**
     * Generates a verification report locally using the KSWToolkit and saves it alongside
     * the archived message. Errors are logged but do not propagate.
     */
    private void generateLocalVerificationReport(BeaMessageContext ctx) {
        try {
            LOGGER.info("Generating verification result locally for message " + ctx.message.getMessageId());
            // The toolkit receives the regular attachments plus the XJustiz ones; a new list is
            // built so that ctx.fullAttachments is not changed.
            List<AttachmentSoapDTO> allAttachments = ctx.fullAttachments;
            List<AttachmentSoapDTO> xjustizAtts = ctx.messageDto.getXJustizAttachment();
            if (xjustizAtts != null && !xjustizAtts.isEmpty()) {
                allAttachments = new ArrayList<>(ctx.fullAttachments);
                allAttachments.addAll(xjustizAtts);
            }

            // Any failure from here on, including an empty PDF report, only logs an error, so a
            // message can be archived without a verification report.
            ValidateMessageResult validation =
                    ctx.kswToolkitUtil.generateVerificationReport(ctx.messageDto, allAttachments);

            byte[] pdfReport = validation.pdfReport();
            if (pdfReport != null && pdfReport.length > 0) {
                Path verificationSavePath = Path.of(String.join(File.separator, ctx.initialMessageFolder,
                        ctx.message.getMessageId() + "_VerificationReport.pdf"));
                Files.write(verificationSavePath, pdfReport, StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                LOGGER.info("Local verification report generation successful for message " + ctx.message.getMessageId());
            } else {
                LOGGER.error("Local verification report empty for message " + ctx.message.getMessageId());
            }

            // Save the VHN ETSI report (XML) alongside the PDF
            if (validation.vhnValidationResult() != null
                    && validation.vhnValidationResult().etsiReport() != null
                    && !validation.vhnValidationResult().etsiReport().isEmpty()) {
                Path xmlPath = Path.of(String.join(File.separator, ctx.initialMessageFolder,
                        "technisches_pruefprotokoll_vhn.xml.xml"));
                Files.writeString(xmlPath, validation.vhnValidationResult().etsiReport(),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
                LOGGER.debug("Saved local VHN ETSI report for message " + ctx.message.getMessageId());
            }
        } catch (Exception ex) {
            LOGGER.error("Verification result generation failed for message " + ctx.message.getMessageId(), ex);
        }
    }

    /**
     * Moves the working folder to the configured archive folder and/or zips it, or archives
     * confidential messages encrypted if configured. Determines {@link MessageArchiveStatus}
     * (SUCCESS or FAILURE).
     */
    private void finalizeMessageFolder(BeaMessageContext ctx) throws IOException {
        // The metadata filled by earlier steps determines the folder name, so this step must run
        // after processXjustiz.
        MessageFolderNameMetadata messageFolderNameMetadata =
                MessageFolderNameMetadata.fromMessageMetadataAndDirection(ctx.messageMetadata, ctx.direction);
        List<String> configuredFolderNameParts = beaConfig.getMessageFolderNames();
        // When no folder name parts are configured, the comma-separated message format from
        // AppConfig is split and stored back, so later messages reuse it. Example: "a,b" gives
        // ["a", "b"].
        if (configuredFolderNameParts == null) {
            configuredFolderNameParts = Arrays.asList(AppConfig.getInstance().getMessageFormat().split(","));
            beaConfig.setMessageFolderNames(configuredFolderNameParts);
        }

        SaveFolders baseSaveFolders = FydloxUtility.getSaveFolders(beaConfig);
        // Encrypted confidential archiving replaces both the zip and the folder targets and sets
        // the status itself, so this method returns right after it.
        if (ctx.confidential && beaConfig.getConfidentialMessageArchivingOption()
                == ConfidentialMessageArchivingOption.ARCHIVE_ENCRYPTED) {
            // The zip path is preferred as the base; its length, or 0 when neither path is set, is
            // passed to buildMessageFolderName.
            String archiveBasePath = baseSaveFolders.getSaveZipFilePath() != null
                    ? baseSaveFolders.getSaveZipFilePath() : baseSaveFolders.getSaveFilePath();
            String confidentialFolderName = FydloxUtility.replaceInvalidCharacters(
                    MessageFolderName.buildConfidentialMessageFolderName(messageFolderNameMetadata));
            String normalFolderName = FydloxUtility.replaceInvalidCharacters(
                    MessageFolderName.buildMessageFolderName(configuredFolderNameParts,
                            messageFolderNameMetadata, archiveBasePath == null ? 0 : archiveBasePath.length()));
            archiveEncryptedFolder(ctx, baseSaveFolders, confidentialFolderName, normalFolderName);
            return;
        }
        // A null unzipped or zipped name means that target is not configured and is skipped below.
        // For confidential messages the length of "-vertraulich" (12) is added to the base path
        // length before that suffix is appended; for a base path of length 10 the builder gets 22.
        String configuredFolderNameUnzipped = baseSaveFolders.getSaveFilePath() == null ? null :
                FydloxUtility.replaceInvalidCharacters(
                        (ctx.confidential
                                ? (MessageFolderName.buildMessageFolderName(configuredFolderNameParts,
                                messageFolderNameMetadata,
                                baseSaveFolders.getSaveFilePath().length() + "-vertraulich".length())
                                + "-vertraulich")
                                : MessageFolderName
                                .buildMessageFolderName(configuredFolderNameParts, messageFolderNameMetadata,
                                        baseSaveFolders.getSaveFilePath().length()))
                );
        String configuredFolderNameZipped = baseSaveFolders.getSaveZipFilePath() == null ? null :
                FydloxUtility.replaceInvalidCharacters(
                        (ctx.confidential
                                ? (MessageFolderName.buildMessageFolderName(configuredFolderNameParts,
                                messageFolderNameMetadata,
                                baseSaveFolders.getSaveZipFilePath().length() + "-vertraulich".length())
                                + "-vertraulich")
                                : MessageFolderName
                                .buildMessageFolderName(configuredFolderNameParts, messageFolderNameMetadata,
                                        baseSaveFolders.getSaveZipFilePath().length()))
                );

        // The target is <zip path>/<direction folder>/<year>. A directory that cannot be created
        // is only logged, and zipping then fails and sets FAILURE.
        if (configuredFolderNameZipped != null) {
            String zipFolderName = String.join(File.separator, baseSaveFolders.getSaveZipFilePath(),
                    ctx.direction.getFolderName(), String.valueOf(ctx.messageTime.getYear()));
            File zipFolder = new File(zipFolderName);
            if (!zipFolder.mkdirs() && !zipFolder.isDirectory()) {
                LOGGER.error("Failed to create zip folder: " + zipFolderName);
            }

            Path zipFile = Paths.get(String.join(File.separator, zipFolderName, configuredFolderNameZipped + ".zip"));
            // The path is added before the uniqueness search and replaced with the final one
            // afterwards, so cleanup always knows the current target. If "name.zip" exists,
            // "name_1.zip" is tried next, then "name_2.zip".
            ctx.archivePaths.add(zipFile);
            int unique = 1;
            while (Files.exists(zipFile)) {
                zipFile = Paths.get(
                        String.join(File.separator, baseSaveFolders.getSaveZipFilePath(), ctx.direction.getFolderName(),
                                String.valueOf(ctx.messageTime.getYear()),
                                configuredFolderNameZipped + "_" + unique + ".zip"));
                unique++;
            }
            ctx.archivePaths.set(ctx.archivePaths.size() - 1, zipFile);
            try {
                // A zip failure sets FAILURE without throwing, so the method continues and the
                // folder below may still be written.
                ZipHelper.zipFolder(ctx.initialFolderPath, zipFile);
                ctx.messageResult.setStatus(MessageArchiveStatus.SUCCESS);
            } catch (IOException ex) {
                LOGGER.error("Failed to create zip file. Setting status to failure: " + ex.getMessage());
                ctx.messageResult.setStatus(MessageArchiveStatus.FAILURE);
            }
        }
        // The folder target uses the same direction and year layout with the same "_1", "_2"
        // suffixing, and moveDirectory takes the working folder out of staging.
        if (configuredFolderNameUnzipped != null) {
            Path newFolderPath = Paths.get(String.join(File.separator, baseSaveFolders.getSaveFilePath(),
                    ctx.direction.getFolderName(), String.valueOf(ctx.messageTime.getYear()),
                    configuredFolderNameUnzipped));
            ctx.archivePaths.add(newFolderPath);
            int unique = 1;
            while (Files.exists(newFolderPath)) {
                newFolderPath = Paths.get(
                        String.join(File.separator, baseSaveFolders.getSaveFilePath(),
                                ctx.direction.getFolderName(), String.valueOf(ctx.messageTime.getYear()),
                                configuredFolderNameUnzipped + "_" + unique));
                unique++;
            }
            ctx.archivePaths.set(ctx.archivePaths.size() - 1, newFolderPath);
            FydloxUtility.moveDirectory(ctx.initialFolderPath, newFolderPath);
            // A FAILURE from the zip branch is kept, so the result is SUCCESS only when every
            // configured target worked.
            if (ctx.messageResult.getStatus() != MessageArchiveStatus.FAILURE) {
                ctx.messageResult.setStatus(MessageArchiveStatus.SUCCESS);
            }

            // Record the archived folder in the .archived_today.fyd file
            String folderName = newFolderPath.getFileName().toString();
            try {
                FydloxUtility.createArchivedTodayFile(baseSaveFolders, folderName, ctx.formattedMessageTime);
            } catch (IOException ex) {
                LOGGER.warn("Failed to update .archived_today.fyd file", ex);
            }
        } else {
            // With only a zip configured, the working folder is deleted right after a successful
            // zip; otherwise cleanupStagingRoot deletes it with the staging root.
            try {
                if (ctx.messageResult.getStatus() == MessageArchiveStatus.SUCCESS
                        && ZipHelper.deleteFolder(ctx.initialFolderPath)) {
                    LOGGER.debug("Successfully cleaned up after creating zip");
                }
            } catch (Exception ex) {
                LOGGER.warn("Failed to clean up after creating zip: " + ex.getMessage());
            }
        }
    }

    /**
     * Renames the working folder to the normal folder name, packs it with that folder as its root
     * into a password-protected 7z, and then deletes the unencrypted folder.
     */
    private void archiveEncryptedFolder(BeaMessageContext ctx, SaveFolders baseSaveFolders,
                                        String confidentialFolderName,
                                        String normalFolderName) throws IOException {
        String archiveBasePath = baseSaveFolders.getSaveZipFilePath() != null
                ? baseSaveFolders.getSaveZipFilePath() : baseSaveFolders.getSaveFilePath();
        if (archiveBasePath == null) {
            throw new IOException("No archive path configured for encrypted confidential message");
        }
        // Files.createDirectories succeeds if the directory already exists, unlike the mkdirs
        // check in the zip branch.
        String zipFolderName = String.join(File.separator, archiveBasePath, ctx.direction.getFolderName(),
                String.valueOf(ctx.messageTime.getYear()));
        Files.createDirectories(Path.of(zipFolderName));
        Path oldFolderPath = ctx.initialFolderPath;
        // resolveSibling keeps the renamed folder inside the staging root, so the unencrypted copy
        // is removed even if a later step fails.
        Path namedFolderPath = oldFolderPath.resolveSibling(normalFolderName);

        int folderUnique = 1;
        while (Files.exists(namedFolderPath)) {
            namedFolderPath = oldFolderPath.resolveSibling(normalFolderName + "_" + folderUnique);
            folderUnique++;
        }
        Files.move(oldFolderPath, namedFolderPath, StandardCopyOption.REPLACE_EXISTING);
        // Updated so that cleanupFailedArchive deletes the renamed folder rather than the old
        // path.
        ctx.initialFolderPath = namedFolderPath;

        // The same suffixing as for zips applies: "name.7z", then "name_1.7z", "name_2.7z".
        Path zipFile = Paths.get(zipFolderName, confidentialFolderName + ".7z");
        ctx.archivePaths.add(zipFile);
        int unique = 1;
        while (Files.exists(zipFile)) {
            zipFile = Paths.get(zipFolderName, confidentialFolderName + "_" + unique + ".7z");
            unique++;
        }
        ctx.archivePaths.set(ctx.archivePaths.size() - 1, zipFile);

        try {
            // The password is fetched only now, so the first encrypted archive triggers the lookup
            // when the default supplier is in use.
            ZipHelper.sevenZipFolderWithRootFolder(namedFolderPath, zipFile,
                    confidentialPasswordSupplier.get());
            if (!ZipHelper.deleteFolder(namedFolderPath)) {
                throw new IOException("Could not remove temporary unencrypted confidential archive");
            }
        } catch (IOException | RuntimeException ex) {
            // Both the partial 7z and the unencrypted folder are removed before rethrowing;
            // decryptAndSaveMessage then wraps an IOException, and cleanupFailedArchive runs too.
            deleteFailedEncryptedArchive(namedFolderPath, zipFile, ex);
            throw ex;
        }
        ctx.messageResult.setStatus(MessageArchiveStatus.SUCCESS);
        LOGGER.debug("Created encrypted confidential archive {}", zipFile);
    }

    /**
     * Best-effort deletion of the recorded archive targets, the working folder and the staging
     * root; each failure is logged and the loop moves on, and paths that do not exist are skipped.
     */
    private void cleanupFailedArchive(BeaMessageContext ctx) {
        List<Path> pathsToDelete = new ArrayList<>(ctx.archivePaths);
        if (ctx.initialFolderPath != null) {
            pathsToDelete.add(ctx.initialFolderPath);
        }
        if (ctx.stagingRootPath != null) {
            pathsToDelete.add(ctx.stagingRootPath);
        }

        for (Path path : pathsToDelete) {
            try {
                if (!Files.exists(path)) {
                    continue;
                }
                // Directories are removed recursively with ZipHelper, and plain files such as zip
                // or 7z archives are removed with deleteIfExists.
                boolean deleted = Files.isDirectory(path)
                        ? ZipHelper.deleteFolder(path) : Files.deleteIfExists(path);
                if (!deleted) {
                    LOGGER.warn("Failed to delete incomplete beA archive path {}", path);
                }
            } catch (IOException ex) {
                LOGGER.warn("Failed to delete incomplete beA archive path {}", path, ex);
            }
        }
    }

    /**
     * Throwing here makes decryptAndSaveMessage treat the message as failed, so
     * cleanupFailedArchive also deletes the archive targets that were just written.
     */
    private void cleanupStagingRoot(BeaMessageContext ctx) throws IOException {
        if (ctx.stagingRootPath != null && Files.exists(ctx.stagingRootPath)
                && !ZipHelper.deleteFolder(ctx.stagingRootPath)) {
            throw new IOException("Could not remove beA staging folder");
        }
    }

    /**
     * Cleanup errors are added as suppressed exceptions, so the original failure stays the one
     * that is rethrown.
     */
    private void deleteFailedEncryptedArchive(Path temporaryFolder, Path zipFile, Exception failure) {
        try {
            Files.deleteIfExists(zipFile);
        } catch (IOException cleanupException) {
            failure.addSuppressed(cleanupException);
        }
        try {
            if (Files.exists(temporaryFolder) && !ZipHelper.deleteFolder(temporaryFolder)) {
                failure.addSuppressed(new IOException("Could not remove temporary confidential archive folder"));
            }
        } catch (IOException cleanupException) {
            failure.addSuppressed(cleanupException);
        }
    }

    /**
     * Initializes the BeaToolkitContext with trust certificates from the default JVM truststore
     * and the bundled truststore, unless it already holds certificates.
     */
    private void initBeaToolkitTrustCertificates() {
        // Certificates are added straight into the list returned by the context, and any non-empty
        // list skips the whole method, so it fills the list at most once while the list keeps its
        // contents.
        List<X509Certificate> beaCerts = BeaToolkitContext.getInstance().getBeaServerCertificates();
        if (!beaCerts.isEmpty()) {
            return; // Already initialized
        }

        try {
            // Copy certificates from the default JVM trust store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore makes the factory use the JVM's default trust store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager x509Tm) {
                    for (X509Certificate cert : x509Tm.getAcceptedIssuers()) {
                        beaCerts.add(cert);
                    }
                }
            }

            // Also load the bundled truststore
            try (InputStream ts = BeaMessageArchiver.class.getResourceAsStream("/truststore.p12")) {
                // A missing bundled resource is skipped, leaving only the JVM certificates.
                if (ts != null) {
                    KeyStore truststore = KeyStore.getInstance("PKCS12");
                    truststore.load(ts, "123456".toCharArray());
                    Enumeration<String> aliases = truststore.aliases();
                    while (aliases.hasMoreElements()) {
                        Certificate cert = truststore.getCertificate(aliases.nextElement());
                        if (cert instanceof X509Certificate x509Cert) {
                            beaCerts.add(x509Cert);
                        }
                    }
                }
            }

            LOGGER.info("Initialized BeaToolkitContext with " + beaCerts.size() + " trust certificates");
        } catch (Exception e) {
            // A failure is only logged, and any certificates added before it stay in the list.
            LOGGER.error("Failed to initialize BeaToolkitContext trust certificates", e);
        }
    }

}
