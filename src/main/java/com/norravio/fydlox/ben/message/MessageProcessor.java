/*
 * Archives one fetched message. It writes the encrypted payload into a fresh staging folder, finds
 * its symmetric key with one of the unlocked private keys, and decrypts the content and
 * attachments. It then extracts metadata and certificates, renders a PDF, and moves the result to
 * the configured archive as a plain folder, a zip file or a password-protected 7z file. Every step
 * reads and fills one shared MessageProcessingContext, so the steps must run in the order fixed in
 * processMessageWithTransportReport. Paths are recorded in the context as they are created, so any
 * failure before completion deletes the staging folder and every archive path created so far. A
 * cached static flag, set from an HTTP check, picks which of two PDF builders is used.
 */
package com.norravio.fydlox.ben.message;

import com.norravio.fydlox.ben.constants.CertificateRole;
import com.norravio.fydlox.ben.message.dto.CertificateDetails;
import com.norravio.fydlox.ben.message.dto.Inspection;
import com.norravio.fydlox.ben.message.dto.MessageListItem;
import com.norravio.fydlox.common.configuration.ConfigurationData;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.configuration.MessageFolderName;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.common.constants.MessageDirection;
import com.norravio.fydlox.common.decryption.Decrypter;
import com.norravio.fydlox.common.decryption.configuration.CertificateConfigurationService;
import com.norravio.fydlox.common.dto.MessageFolderNameMetadata;
import com.norravio.fydlox.common.dto.MessageMetadata;
import com.norravio.fydlox.common.dto.SaveFolders;
import com.norravio.fydlox.common.exceptions.FaultyCertificateFilepathException;
import com.norravio.fydlox.common.parsers.XmlParser;
import com.norravio.fydlox.common.services.ConfidentialPasswordService;
import com.norravio.fydlox.common.services.SecureStorageService;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.common.utilities.TimeHelpers;
import com.norravio.fydlox.common.utilities.ZipHelper;
import com.norravio.fydlox.ui.AppConfig;
import com.norravio.fydlox.ui.controllers.setup.BenCertificateDirectoryService;

import de.ixnotec.transport.xta._211.TransportReport;

import eu.calvilia.ws._2014._10.transport.KeyCodeType;
import eu.calvilia.ws._2014._10.transport.MessageMetaData;
import eu.calvilia.ws._2014._10.transport.MessageProperties;
import eu.calvilia.ws._2014._10.transport.PropertyType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.activation.DataHandler;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * All methods are static. The only state kept between calls is the cached export-check flag;
 * everything for a single message lives in the MessageProcessingContext created per call.
 */
public class MessageProcessor {

    private static final Logger LOGGER = LogManager.getLogger(MessageProcessor.class);

    /**
     * Raw payload read from the DataHandler is written under this name inside the work folder.
     * copyOsciToExportFolder later copies this same file into the final message folder.
     */
    private static final String encryptedMessageFilename = "encrypted.osci";
    /**
     * Written into the work folder by archiveDecryptedOsciContent and read back by
     * parseDecryptedContent. Both build the path from technicalFolderPath, so the two must stay in
     * step.
     */
    private static final String decryptedMessageContentFilename = "temp-decrypted.osci";
    /**
     * Name the copied encrypted payload gets in the final message folder. The copy is made just
     * before the work folder is deleted.
     */
    private static final String osciContentDataFilename = "oscicontentdata.osci";
    /**
     * Subfolder of the message folder that holds intermediate files. finalizeArchiveFolder deletes
     * it before zipping or moving, so nothing stored here reaches the archive.
     */
    private static final String technicalFileFolderName = "work";
    private static final String rawTransportReportFilename = "transportreport.xml";
    private static final String processCardFilename = "processcard.xml";
    private static final String messagePdfFilename = "nachricht.pdf";
    private static final String addresseeCertificateFilename = "addressee.cer";
    /**
     * The %s placeholder is filled with the certificate serial number. For example, serial 4711
     * gives author_4711.cer, so two roles sharing one certificate write the same file.
     */
    private static final String authorCertificateFilename = "author_%s.cer";
    private static final String originatorCertificateFilename = "originator.cer";
    /**
     * Filled like the author pattern; serial 12 gives reader_12.cer.
     */
    private static final String readerCertificateFilename = "reader_%s.cer";
    private static final String certificateFolderName = "certificates";
    /**
     * Attachment names in this set are stored in the additionals subfolder; every other name goes
     * to attachments. The match is exact and case-sensitive.
     */
    private static final Set<String> additionalAttachmentNames = Set.of(
            "nachricht.xml", "nachricht.xsl",
            "visitenkarte.xml", "visitenkarte.xsl",
            "vhn.xml", "vhn.xml.p7s",
            "herstellerinformation.xml"
    );

    // Cached result of the new-ben-export live check (null = not yet checked)
    private static Boolean newBenExportLive = null;

    /**
     * Resets the cached new-ben-export check.
     */
    public static void resetNewBenExportCheck() {
        // After a reset, the next isNewBenExportLive call performs the HTTP request again instead
        // of using the cached answer.
        newBenExportLive = null;
    }

    /**
     * Checks whether the new-ben-export process is available by calling the configured URL.
     * Returns {@code true} only when the trimmed URL response body is exactly {@code "true"}.
     * The result is cached until {@link #resetNewBenExportCheck()} is called.
     *
     * @return {@code true} if the new export process should be used, {@code false} otherwise
     */
    private static boolean isNewBenExportLive() {
        // Any earlier result, including a cached false from a failure, is returned without
        // touching the network.
        if (newBenExportLive != null) {
            return newBenExportLive;
        }

        // The cache is set to false before any exit. A blank URL or a failed request therefore
        // stays false for every later call until resetNewBenExportCheck runs; it is not retried
        // per message.
        newBenExportLive = false; // default to old export on any failure or non-match

        String benExportCheckUrl = AppConfig.getInstance().getNewBenExportCheckUrl();
        // With no URL configured, no request is made and the old export builder is used.
        if (StringUtils.isBlank(benExportCheckUrl)) {
            LOGGER.info("new.ben.export.check URL not configured, using old export process");
            return false;
        }

        try {
            // The connection is limited to 10 seconds and the request to another 10. A slow
            // endpoint therefore delays the first processed message, but not later ones, since the
            // result is cached.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(benExportCheckUrl))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // A null body becomes empty and counts as false. The comparison is case-sensitive
            // after trimming: " true\n" selects the new process, while "TRUE" or "yes" select the
            // old one.
            String body = response.body() != null ? response.body().trim() : "";
            newBenExportLive = "true".equals(body);
            LOGGER.info("New ben export check returned: '{}', using {} export process",
                    body, newBenExportLive ? "new" : "old");
        } catch (Exception ex) {
            // Every exception type, including timeouts and a malformed URI from URI.create, falls
            // back to the old export process.
            LOGGER.warn("Failed to reach new ben export check URL, using old export process: " + ex.getMessage());
            newBenExportLive = false;
        }

        return newBenExportLive;
    }

    /**
     * Supplies the password lazily. The lambda builds the password service and reads secure
     * storage only when get() is called, which happens only in archiveEncryptedFolder for messages
     * archived as encrypted confidential archives.
     */
    public static MessageProcessingResult processMessageWithTransportReport(DataHandler messageHandler, MessageDirection messageDirection,
                                                                            String saveDirectory, List<PrivateKey> unlockedPrivateKeys,
                                                                            MessageListItem messageListItem,
                                                                            TransportReport transportReport, MailboxConfiguration benConfig)
            throws IOException {
        return processMessageWithTransportReport(messageHandler, messageDirection, saveDirectory, unlockedPrivateKeys, messageListItem, transportReport, benConfig,
                () -> new ConfidentialPasswordService(SecureStorageService.create()).retrieveConfidentialPassword(benConfig));
    }

    /**
     * Returns ARCHIVED or SKIPPED_CONFIDENTIAL, and throws on failure. Each step depends on fields
     * set by the steps before it: parsing needs the symmetric key, attachment decryption needs
     * parsedMessage, and the PDF needs the enriched metadata.
     */
    public static MessageProcessingResult processMessageWithTransportReport(DataHandler messageHandler, MessageDirection messageDirection,
                                                                            String saveDirectory, List<PrivateKey> unlockedPrivateKeys,
                                                                            MessageListItem messageListItem,
                                                                            TransportReport transportReport, MailboxConfiguration benConfig,
                                                                            Supplier<String> confidentialPasswordSupplier)
            throws IOException {
        // Holds every intermediate path and result. The cleanup in the finally block reads its
        // paths, so steps must record paths here as soon as they create them.
        var ctx = new MessageProcessingContext(messageHandler, messageDirection, saveDirectory, unlockedPrivateKeys,
                messageListItem, transportReport, benConfig);
        // Set to true only on the two successful returns. Every exception leaves it false, so the
        // finally block removes partial output.
        var archiveCompleted = false;

        try {
            // Create work folder structure
            initializeWorkFolder(ctx);

            // Decrypt symmetric key
            decryptSymmetricKey(ctx);

            // Archive core message files
            archiveCoreArtifacts(ctx);

            // Populate message metadata
            populateMessageMetadata(ctx);

            // Archive certificates
            archiveCertificatesFromEnvelope(ctx);

            // Parse decrypted content and archive attachments
            if (!parseDecryptedContent(ctx)) {
                // parseDecryptedContent returns false only when parsedMessage was never set.
                // Failures while writing individual attachments are only logged and do not reach
                // this check.
                throw new IOException("Could not parse decrypted message content");
            }

            // Runs after parsing because the per-attachment symmetric keys come from
            // parsedMessage. It may also overwrite xjustizNachrichtXml with the decrypted
            // attachment bytes.
            decryptAndArchiveAttachments(ctx);
            // Checked only after both attachment passes, because the message XML the check reads
            // may be filled by either pass.
            ctx.confidential = isConfidentialMessage(ctx);
            if (ctx.confidential) {
                var confidentialMessageArchivingOption = benConfig.getConfidentialMessageArchivingOption();
                // A confidential message with no configured archiving option fails the whole run.
                // The finally block then deletes the staging folder.
                if (confidentialMessageArchivingOption == null) {
                    throw new IOException("No confidential-message archiving decision is configured");
                }
                if (confidentialMessageArchivingOption == ConfidentialMessageArchivingOption.DO_NOT_ARCHIVE) {
                    // The decrypted folder and staging root are removed before returning.
                    // archiveCompleted is set so the finally block does not try to delete them
                    // again.
                    discardArchiveFolder(ctx);
                    cleanupStagingRoot(ctx);
                    archiveCompleted = true;
                    return MessageProcessingResult.SKIPPED_CONFIDENTIAL;
                }
            }
            // Skipped confidential messages never reach this step, so no metadata is extracted
            // from their content.
            enrichMetadataFromXml(ctx);

            // Enrichment has already run. Without the message XML, subject, references and names
            // stay unset, so the run is aborted here rather than producing a PDF without them.
            if (ctx.xjustizNachrichtXml == null) {
                throw new IOException("Message does not contain xjustiz message content");
            }

            // Needs the fully populated metadata, attachment sizes and certificate details, so it
            // must stay after enrichMetadataFromXml.
            buildPdfExport(ctx);

            // Finalize: copy OSCI, delete work folder, handle zip/folder creation
            finalizeArchiveFolder(ctx, confidentialPasswordSupplier);
            // If deleting the staging root fails, this throws while archiveCompleted is still
            // false. The finally block then also deletes the paths in archivePaths, which include
            // the archive just written.
            cleanupStagingRoot(ctx);
            archiveCompleted = true;
            return MessageProcessingResult.ARCHIVED;
        } finally {
            if (!archiveCompleted) {
                // Deletes everything recorded so far. The exception that caused the failure still
                // propagates after this runs.
                cleanupFailedArchive(ctx);
            }
        }
    }

    private static void initializeWorkFolder(MessageProcessingContext ctx) throws IOException {
        ctx.stagingRootPath = FydloxUtility.createTemporaryDirectory(".fydlox-ben-");
        var messageFolder = ctx.stagingRootPath.resolve("message");
        Files.createDirectories(messageFolder);
        ctx.folderPath = messageFolder.toString();
        ctx.technicalFolderPath = String.join(File.separator, ctx.folderPath, technicalFileFolderName);
        ctx.technicalFolder = new File(ctx.technicalFolderPath);
        Files.createDirectories(ctx.technicalFolder.toPath());
        // Empties the work folder even if createDirectories found it already present, so no stale
        // files from an earlier run are mixed in.
        FileUtils.cleanDirectory(ctx.technicalFolder);

        ctx.encrypted = Path.of(ctx.technicalFolderPath, encryptedMessageFilename);
        // The whole payload is read into memory and written once. Every later step works from this
        // file, not from the DataHandler stream.
        Files.write(ctx.encrypted, ctx.handler.getInputStream().readAllBytes());
    }

    private static void decryptSymmetricKey(MessageProcessingContext ctx) throws IOException {
        // Tries each private key against each encrypted key in the envelope; the first pair that
        // decrypts wins.
        ctx.encryptedDataParts = MessageParser.parseEncryptedMessage(ctx.encrypted.toFile());
        ctx.symmetricKey = findAndDecryptSymmetricKey(ctx.encryptedDataParts.getEncryptedKeys(), ctx.privateKeys);

        // Only when none of the unlocked keys fit are other certificate locations derived from the
        // configured path and the owner's first name and surname.
        if (ctx.symmetricKey == null) {
            LOGGER.error("No valid symmetric key found. Checking for alternative certificate locations.");
            String certificateFilepath = ctx.benConfig.getCertificateFilepath();
            String certificatePin = ctx.benConfig.getCertificatePin();
            List<String> alternativeCertificatePaths = BenCertificateDirectoryService.getAlternativeBenCertificatePaths(certificateFilepath,
                    ctx.benConfig.getFirstName(), ctx.benConfig.getSurname());
            for (String filepath : alternativeCertificatePaths) {
                // Replaces the context's key list with the keys loaded from each candidate
                // location, all unlocked with the same configured PIN.
                ctx.privateKeys = CertificateConfigurationService.loadUnlockedPrivateKeysFromCertificatesYml(filepath, certificatePin);
                // try to decrypt again, this time using the new private keys
                ctx.symmetricKey = findAndDecryptSymmetricKey(ctx.encryptedDataParts.getEncryptedKeys(), ctx.privateKeys);
                if (ctx.symmetricKey != null) {
                    // we found a new working location - set the mailbox config and save it,
                    // so next time we will start with the correct location
                    ctx.benConfig.setCertificateFilepath(filepath);
                    LOGGER.info("Corrected faulty certificate filepath from '" + certificateFilepath + "' to '" + filepath + "'.");
                    ConfigurationData.saveCurrentConfiguration(ctx.benConfig);
                    // we quit the process and tell the message fetching process to retry (poll) again
                    throw new FaultyCertificateFilepathException("Certificate filepath '" + certificateFilepath +
                            "' was faulty. Retrying message fetching with corrected filepath.");
                }
            }
        }
    }

    /**
     * Writes the decrypted content into the work folder, and the transport report and process card
     * into the message folder. The raw process card string is kept for the new PDF builder; it is
     * empty when the report carries no usable card.
     */
    private static void archiveCoreArtifacts(MessageProcessingContext ctx) {
        archiveDecryptedOsciContent(ctx.encryptedDataParts.getMessageContent(), ctx.technicalFolderPath, ctx.symmetricKey);
        archiveRawTransportReport(ctx.transportReport, ctx.folderPath);
        ctx.rawProcessCard = archiveAndReturnProcessCard(ctx.transportReport, ctx.folderPath);
        ctx.processCard = XmlParser.parseProcessCardString(ctx.rawProcessCard);
    }

    private static void populateMessageMetadata(MessageProcessingContext ctx) {
        ctx.messageMetadata = new MessageMetadata();
        // The message safe ID arrives Base64-encoded in the process card and is stored decoded as
        // UTF-8. For example, "QUJD" becomes "ABC".
        ctx.messageMetadata.setMessageType(ctx.transportReport.getMessageMetaData().getQualifier().getMessageType().getCode());
        ctx.messageMetadata.setMessageSafeId(new String(Base64.getDecoder().decode(ctx.processCard.getMessageId()), StandardCharsets.UTF_8));
        ctx.messageMetadata.setDeliverTime(ctx.processCard.getCreationTime());
        // Fetch time comes first from the process card reception time. For inbound messages
        // without one, it falls back to the report's initial fetch time, then to the report time.
        // For outbound messages without one, it stays unset.
        if (ctx.processCard.getReceptionTime() != null) {
            ctx.messageMetadata.setFetchTime(ctx.processCard.getReceptionTime());
        } else if (MessageDirection.inbound == ctx.direction) {
            if (ctx.transportReport.getMessageMetaData() != null
                    && ctx.transportReport.getMessageMetaData().getDeliveryAttributes() != null
                    && ctx.transportReport.getMessageMetaData().getDeliveryAttributes().getInitialFetch() != null) {
                ctx.messageMetadata.setFetchTime(ctx.transportReport.getMessageMetaData().getDeliveryAttributes().getInitialFetch());
            } else {
                ctx.messageMetadata.setFetchTime(ctx.transportReport.getReportTime());
            }
        }
        // Initial value only; enrichMetadataFromXml can later raise it to true from the vhn.xml
        // content, but never lowers it.
        ctx.messageMetadata.setSecureTransmission(getSecureTransmissionFromTransportReport(ctx.transportReport));
    }

    private static void archiveCertificatesFromEnvelope(MessageProcessingContext ctx) {
        // The file is read as UTF-8 text, and the envelope is cut from the first opening tag to
        // the end of the first closing tag. If the opening tag is absent, indexOf returns -1 and
        // substring throws. Any exception here is only logged, so processing continues with no
        // certificate details.
        try (FileInputStream inputStream = new FileInputStream(ctx.encrypted.toFile())) {
            String fullEncrypted = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            String encryptedEnvelope = fullEncrypted.substring(
                    fullEncrypted.indexOf("<soap:Envelope"),
                    fullEncrypted.indexOf("</soap:Envelope>") + "</soap:Envelope>".length()
            );
            // Appends to the context list that the recipient-name lookup and both PDF builders
            // read later.
            ctx.certificateDetails.addAll(analyzeAndArchiveCertificates(encryptedEnvelope, ctx.folderPath, ctx.processCard.getInspections()));
        } catch (Exception ex) {
            LOGGER.error("Exception while archiving certificates", ex);
        }
    }

    private static boolean parseDecryptedContent(MessageProcessingContext ctx) {
        try {
            // The file was written by archiveDecryptedOsciContent during archiveCoreArtifacts. The
            // names of the encrypted attachments are passed along to the parser.
            File decrypted = new File(String.join(File.separator, ctx.technicalFolderPath, decryptedMessageContentFilename));
            ctx.parsedMessage = MessageParser.parseDecryptedMessageContent(
                    decrypted,
                    new ArrayList<>(ctx.encryptedDataParts.getEncryptedAttachments().keySet())
            );

            // Each decrypted attachment is stored Base64-decoded. The visiting card and message
            // XML are also kept as UTF-8 strings for metadata extraction.
            for (String attachmentName : ctx.parsedMessage.getDecryptedAttachments().keySet()) {
                archiveAttachment(attachmentName, ctx.folderPath, ctx.parsedMessage.getDecryptedAttachments());
                if ("visitenkarte.xml".equals(attachmentName)) {
                    String attachmentContent = ctx.parsedMessage.getDecryptedAttachments().get(attachmentName);
                    ctx.visitingCardXml = new String(Base64.getDecoder().decode(attachmentContent), StandardCharsets.UTF_8);
                } else if ("xjustiz_nachricht.xml".equals(attachmentName)) {
                    String attachmentContent = ctx.parsedMessage.getDecryptedAttachments().get(attachmentName);
                    // Later overwritten by decryptAndArchiveAttachments if an encrypted attachment
                    // has the same name.
                    ctx.xjustizNachrichtXml = new String(Base64.getDecoder().decode(attachmentContent), StandardCharsets.UTF_8);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Exception while archiving attachments", ex);
        }

        // A non-null result means parsing succeeded, even if writing some attachments failed and
        // was only logged.
        return ctx.parsedMessage != null;
    }

    private static void decryptAndArchiveAttachments(MessageProcessingContext ctx) {
        // Each attachment is decrypted and written before the next one. The first failure aborts
        // the run, leaving earlier files for the caller's cleanup.
        for (String attachmentName : ctx.encryptedDataParts.getEncryptedAttachments().keySet()) {
            String subfolder = getSubfolderByAttachmentName(attachmentName);
            String folder = String.join(File.separator, ctx.folderPath, subfolder);
            new File(folder).mkdirs();
            // Invalid characters in the attachment name are replaced for the file name only.
            // Lookups in the key and size maps still use the original name.
            String fullPath = String.join(File.separator, ctx.folderPath, subfolder, FydloxUtility.replaceInvalidCharacters(attachmentName));
            try (FileOutputStream outputStream = new FileOutputStream(fullPath)) {
                byte[] decryptedContent;
                // These two names are only Base64-decoded, not decrypted, and get no entry in
                // attachmentSizes.
                if ("vhn.xml".equals(attachmentName) || "vhn.xml.p7s".equals(attachmentName)) {
                    decryptedContent = Base64.getDecoder().decode(ctx.encryptedDataParts.getEncryptedAttachments().get(attachmentName));
                } else {
                    String base64SymmetricKey = ctx.parsedMessage.getSymmetricKeysByAttachmentName().get(attachmentName);
                    // When the name has no usable key, any non-blank key from the map is used. For
                    // example, with keys {a.pdf: "K1", b.pdf: ""}, b.pdf is decrypted with K1. An
                    // all-blank map aborts processing.
                    if (StringUtils.isBlank(base64SymmetricKey)) {
                        // no key for this attachment name, so fall back to any non-blank key
                        Optional<String> anyNonBlankKey = ctx.parsedMessage.getSymmetricKeysByAttachmentName().values().stream().filter(StringUtils::isNotBlank).findAny();
                        if (!anyNonBlankKey.isPresent()) {
                            throw new RuntimeException("Found no symmetric keys matching attachment names");
                        } else {
                            base64SymmetricKey = anyNonBlankKey.get();
                        }
                    }
                    decryptedContent = Decrypter.decryptUsingSymmetricKey(
                            ctx.encryptedDataParts.getEncryptedAttachments().get(attachmentName),
                            Base64.getDecoder().decode(base64SymmetricKey)
                    );
                    // Size in bytes of the decrypted content, keyed by the original attachment
                    // name, for the PDF builders.
                    ctx.attachmentSizes.put(attachmentName, decryptedContent.length);
                }

                outputStream.write(decryptedContent);

                if ("xjustiz_nachricht.xml".equals(attachmentName)) {
                    // The decrypted bytes replace any copy of the message XML taken during
                    // parsing. vhn.xml is kept for the secure-transmission and visiting-card
                    // checks.
                    ctx.xjustizNachrichtXml = new String(decryptedContent, StandardCharsets.UTF_8);
                } else if ("vhn.xml".equals(attachmentName)) {
                    ctx.vhnXml = new String(decryptedContent, StandardCharsets.UTF_8);
                }
            } catch (Exception ex) {
                LOGGER.error("Attachment processing failed for " + attachmentName, ex);
                // Wrapping in a RuntimeException stops the loop and the whole run; the output
                // stream is closed by try-with-resources first.
                throw new RuntimeException(ex);
            }
        }
    }

    private static void enrichMetadataFromXml(MessageProcessingContext ctx) {
        // When vhn.xml exists, the visiting card is taken from it and replaces any copy from
        // visitenkarte.xml.
        if (ctx.vhnXml != null) {
            ctx.visitingCardXml = XmlParser.extractVisitingCardFromVhnXml(ctx.vhnXml);
            // Whitespace is stripped before matching, so "<x:Sicherer_Uebermittlungsweg> ja </x:"
            // still matches. Only the lowercase value "ja" counts.
            if (StringUtils.deleteWhitespace(ctx.vhnXml).contains("Sicherer_Uebermittlungsweg>ja</")) {
                ctx.messageMetadata.setSecureTransmission(true);
            }
        }

        // Inbound messages are addressed to the mailbox owner, so the configured display name is
        // used. Outbound recipients are identified from the envelope certificates, which may yield
        // an empty string.
        ctx.recipientName = MessageDirection.inbound.equals(ctx.direction)
                ? ctx.benConfig.getDisplayName()
                : extractRecipientNameFromCertificates(ctx.certificateDetails);

        if (ctx.xjustizNachrichtXml != null) {
            ctx.messageMetadata.setSubject(XmlParser.extractSubjectFromXjustizMessageXml(ctx.xjustizNachrichtXml));
            ctx.messageMetadata.setSenderReference(XmlParser.extractSenderReferenceFromXjustiz(ctx.xjustizNachrichtXml));
            ctx.messageMetadata.setRecipientReference(XmlParser.extractRecipientReferenceFromXjustiz(ctx.xjustizNachrichtXml));
            ctx.messageMetadata.setProcessingNumber(XmlParser.extractProcessingNumberFromXjustiz(ctx.xjustizNachrichtXml));

            String senderName;
            if (MessageDirection.inbound.equals(ctx.direction)) {
                // Inbound sender names come from the visiting card, falling back to the message
                // list item's author when the card gives a blank name.
                senderName = XmlParser.extractNameFromVisitingCard(ctx.visitingCardXml);
                if (StringUtils.isBlank(senderName)) {
                    senderName = ctx.message.getAuthor();
                }
            } else {
                senderName = ctx.benConfig.getDisplayName();
            }
            // Used when the certificate lookup found no single candidate, typically for outbound
            // messages.
            if (StringUtils.isBlank(ctx.recipientName)) {
                ctx.recipientName = XmlParser.extractNameFromVisitingCard(ctx.visitingCardXml);
            }
            ctx.messageMetadata.setSenderName(senderName);
            ctx.messageMetadata.setRecipientName(ctx.recipientName);

            // The flag is read from the message XML by plain substring matching; see
            // isEebRequired.
            ctx.messageMetadata.setEebRequired(isEebRequired(ctx.xjustizNachrichtXml));

            // The safe IDs swap with direction: the mailbox's own ID is the sender when outbound
            // and the recipient when inbound. The other side comes from the visiting card
            // (inbound) or the message list item's recipient (outbound).
            String senderSafeId = MessageDirection.inbound.equals(ctx.direction)
                    ? XmlParser.extractSafeIdFromVisitingCard(ctx.visitingCardXml)
                    : ctx.benConfig.getSafeId();
            String recipientSafeId = MessageDirection.inbound.equals(ctx.direction)
                    ? ctx.benConfig.getSafeId()
                    : ctx.message.getRecipient();
            ctx.messageMetadata.setSenderSafeId(senderSafeId);
            ctx.messageMetadata.setRecipientSafeId(recipientSafeId);
        }
    }

    private static void buildPdfExport(MessageProcessingContext ctx) {
        String pdfPath = String.join(File.separator, ctx.folderPath, messagePdfFilename);
        // The cached flag chooses the builder. The new builder also receives the raw process card
        // and the folder path, both of which the old one ignores.
        if (!isNewBenExportLive()) {
            BenExportBuilder.buildExportPdf(ctx.message, ctx.direction, pdfPath, ctx.messageMetadata,
                    ctx.attachmentSizes, ctx.certificateDetails);
        } else {
            BenPruefvermerkBuilder.buildExportPdf(ctx.message, ctx.direction, pdfPath, ctx.messageMetadata,
                    ctx.attachmentSizes, ctx.certificateDetails, ctx.rawProcessCard, ctx.folderPath);
        }
    }

    private static void finalizeArchiveFolder(MessageProcessingContext ctx, Supplier<String> confidentialPasswordSupplier) throws IOException {
        // Must run before deleteWorkFolder because its source file lives in the work folder. Both
        // only log their failures.
        copyOsciToExportFolder(ctx);
        deleteWorkFolder(ctx);

        // create zip archive now:
        // 1. determine names
        var oldFolderPath = Paths.get(ctx.folderPath);
        var messageFolderNameMetadata = MessageFolderNameMetadata.fromMessageMetadataAndDirection(ctx.messageMetadata, ctx.direction);
        var configuredFolderNameParts = ctx.benConfig.getMessageFolderNames();
        // Without configured folder name parts, the comma-separated format from the app config is
        // split and stored back into the mailbox configuration in memory.
        if (null == configuredFolderNameParts) {
            configuredFolderNameParts = Arrays.asList(AppConfig.getInstance().getMessageFormat().split(","));
            ctx.benConfig.setMessageFolderNames(configuredFolderNameParts);
        }
        var baseSaveFolders = FydloxUtility.getSaveFolders(ctx.benConfig);
        // Only the encrypted confidential option takes this branch and returns early. Confidential
        // messages under any other option continue below with a suffixed name.
        if (ctx.confidential
                && ctx.benConfig.getConfidentialMessageArchivingOption() == ConfidentialMessageArchivingOption.ARCHIVE_ENCRYPTED) {
            // One 7z archive is written, preferring the zip root over the folder root.
            var archiveBasePath = baseSaveFolders.getSaveZipFilePath() != null
                    ? baseSaveFolders.getSaveZipFilePath()
                    : baseSaveFolders.getSaveFilePath();
            var confidentialFolderName = FydloxUtility.replaceInvalidCharacters(
                    MessageFolderName.buildConfidentialMessageFolderName(messageFolderNameMetadata));
            // The base path length is passed so the name builder can take the length of the full
            // path into account.
            var normalFolderName = FydloxUtility.replaceInvalidCharacters(MessageFolderName.buildMessageFolderName(
                    configuredFolderNameParts, messageFolderNameMetadata,
                    archiveBasePath == null ? 0 : archiveBasePath.length()));
            archiveEncryptedFolder(ctx, baseSaveFolders, oldFolderPath, confidentialFolderName, normalFolderName, confidentialPasswordSupplier);
            return;
        }
        // Stays null when no unzipped save path is configured. For confidential messages, the
        // suffix length is added to the base length before the suffix is appended. For example, a
        // base path of "/data/out" (9 characters) is passed as 9 + 12 = 21.
        var configuredFolderNameUnzipped = baseSaveFolders.getSaveFilePath() == null
                ? null
                : FydloxUtility.replaceInvalidCharacters(ctx.confidential
                ? MessageFolderName.buildMessageFolderName(configuredFolderNameParts, messageFolderNameMetadata,
                baseSaveFolders.getSaveFilePath().length() + "-vertraulich".length()) + "-vertraulich"
                : MessageFolderName.buildMessageFolderName(configuredFolderNameParts, messageFolderNameMetadata,
                baseSaveFolders.getSaveFilePath().length()));
        // Built the same way as the unzipped name, but from the zip root's length; null when no
        // zip path is configured.
        var configuredFolderNameZipped = baseSaveFolders.getSaveZipFilePath() == null
                ? null
                : FydloxUtility.replaceInvalidCharacters(ctx.confidential
                ? MessageFolderName.buildMessageFolderName(configuredFolderNameParts, messageFolderNameMetadata,
                baseSaveFolders.getSaveZipFilePath().length() + "-vertraulich".length()) + "-vertraulich"
                : MessageFolderName.buildMessageFolderName(configuredFolderNameParts, messageFolderNameMetadata,
                baseSaveFolders.getSaveZipFilePath().length()));

        // Set when zipping fails, so the folder is still moved but the run fails afterwards.
        var shouldCountAsFailure = false;
        // 2. create zip if required before unzipped move
        if (configuredFolderNameZipped != null) {
            // Target is <zip root>/<direction folder>/<year>. The year comes from the initial
            // fetch for inbound messages and the initial send for outbound ones.
            var zipFolderName = String.join(File.separator,
                    baseSaveFolders.getSaveZipFilePath(), ctx.direction.getFolderName(), getYear(ctx.direction, ctx.message));
            new File(zipFolderName).mkdirs();

            var zipFile = Paths.get(String.join(File.separator, zipFolderName, configuredFolderNameZipped + ".zip"));
            // The path is added before the uniqueness loop and then replaced via set, so the slot
            // always refers to the last name chosen. For example, if x.zip and x_1.zip exist,
            // x_2.zip is stored.
            ctx.archivePaths.add(zipFile);
            var i = 1;
            while (Files.exists(zipFile)) {
                zipFile = Paths.get(String.join(File.separator,
                        baseSaveFolders.getSaveZipFilePath(), ctx.direction.getFolderName(),
                        getYear(ctx.direction, ctx.message), configuredFolderNameZipped + "_" + (i++) + ".zip"));
            }
            ctx.archivePaths.set(ctx.archivePaths.size() - 1, zipFile);

            try {
                // The zip is built from the message folder still inside the staging root, before
                // any move.
                ZipHelper.zipFolder(oldFolderPath, zipFile);
            } catch (IOException ex) {
                LOGGER.error("Failed to create zip file. Setting status to failure: " + ex.getMessage());
                shouldCountAsFailure = true;
            }
        }
        // 3. move folder (if any) to target folder (or delete it after successful zipping)
        if (configuredFolderNameUnzipped != null) {
            // Same direction and year layout as the zip, under the unzipped save root. A numeric
            // suffix avoids existing folders.
            var newFolderPath = Paths.get(String.join(File.separator,
                    baseSaveFolders.getSaveFilePath(), ctx.direction.getFolderName(),
                    getYear(ctx.direction, ctx.message), configuredFolderNameUnzipped));
            ctx.archivePaths.add(newFolderPath);
            var i = 1;
            while (Files.exists(newFolderPath)) {
                newFolderPath = Paths.get(String.join(File.separator,
                        baseSaveFolders.getSaveFilePath(), ctx.direction.getFolderName(),
                        getYear(ctx.direction, ctx.message), configuredFolderNameUnzipped + "_" + (i++)));
            }
            ctx.archivePaths.set(ctx.archivePaths.size() - 1, newFolderPath);

            // Moves the staging message folder into the archive, so nothing remains for the else
            // branch to delete.
            FydloxUtility.moveDirectory(oldFolderPath, newFolderPath);
            try {
                String folderName = newFolderPath.getFileName().toString();
                String timestamp = getDatetimeFolderPrefix(ctx.direction, ctx.message);
                // Records the archived folder name with a timestamp from the initial fetch or
                // send. A failure here only logs and does not fail the run.
                FydloxUtility.createArchivedTodayFile(baseSaveFolders, folderName, timestamp);
            } catch (IOException ex) {
                LOGGER.warn("Failed to update .archived_today.fyd file", ex);
            }
        } else {
            try {
                // Without an unzipped target, the staging message folder is deleted only after a
                // successful zip. After a zip failure it stays for the caller's cleanup.
                if (!shouldCountAsFailure && ZipHelper.deleteFolder(oldFolderPath)) {
                    LOGGER.debug("Successfully cleaned up after creating zip");
                }
            } catch (Exception ex) {
                LOGGER.warn("Failed to clean up after creating zip: " + ex.getMessage());
            }
        }
        // Throwing here makes the caller's finally block delete every recorded archive path,
        // including a folder that was already moved.
        if (shouldCountAsFailure) {
            // Fail ben run if zip file has not been created
            throw new IOException("Zip file could not be created");
        }
    }

    /**
     * Renames the staging message folder to the normal folder name so it becomes the root folder
     * inside the 7z file. The archive file itself gets the confidential name. The unencrypted
     * folder is deleted after packing, and on any failure both the folder and the archive are
     * removed before rethrowing.
     */
    private static void archiveEncryptedFolder(MessageProcessingContext ctx, SaveFolders baseSaveFolders, Path oldFolderPath,
                                               String confidentialFolderName, String normalFolderName, Supplier<String> confidentialPasswordSupplier)
            throws IOException {
        var archiveBasePath = baseSaveFolders.getSaveZipFilePath() != null
                ? baseSaveFolders.getSaveZipFilePath()
                : baseSaveFolders.getSaveFilePath();
        // Reached when neither a zip nor a folder root is configured; nothing is written.
        if (archiveBasePath == null) {
            throw new IOException("No archive path configured for encrypted confidential message");
        }

        var zipFolderName = String.join(File.separator,
                archiveBasePath,
                ctx.direction.getFolderName(),
                getYear(ctx.direction, ctx.message));
        Files.createDirectories(Path.of(zipFolderName));
        // The rename stays inside the staging root. The loop adds _1, _2 and so on if a folder of
        // that name already exists there.
        var namedFolderPath = oldFolderPath.resolveSibling(normalFolderName);
        var folderUnique = 1;
        while (Files.exists(namedFolderPath)) {
            namedFolderPath = oldFolderPath.resolveSibling(normalFolderName + "_" + folderUnique++);
        }
        // After the loop the target does not exist, so REPLACE_EXISTING has nothing to overwrite.
        Files.move(oldFolderPath, namedFolderPath, StandardCopyOption.REPLACE_EXISTING);
        // Updated so that cleanupFailedArchive deletes the renamed folder rather than the old, now
        // absent, path.
        ctx.folderPath = namedFolderPath.toString();
        var zipFile = Paths.get(zipFolderName, confidentialFolderName + ".7z");
        // Registered before uniqueness checking and replaced with the final name, matching the zip
        // handling in finalizeArchiveFolder.
        ctx.archivePaths.add(zipFile);
        var unique = 1;
        while (Files.exists(zipFile)) {
            zipFile = Paths.get(zipFolderName, confidentialFolderName + "_" + unique++ + ".7z");
        }
        ctx.archivePaths.set(ctx.archivePaths.size() - 1, zipFile);

        try {
            // The password supplier is invoked only here. A RuntimeException from it is caught
            // below like an IOException.
            ZipHelper.sevenZipFolderWithRootFolder(namedFolderPath, zipFile, confidentialPasswordSupplier.get());
            if (!ZipHelper.deleteFolder(namedFolderPath)) {
                throw new IOException("Could not remove temporary unencrypted confidential archive");
            }
        } catch (IOException | RuntimeException ex) {
            // Cleanup errors are attached as suppressed exceptions, so the thrown exception still
            // shows the original cause.
            deleteFailedEncryptedArchive(namedFolderPath, zipFile, ex);
            throw ex;
        }
        LOGGER.debug("Created encrypted confidential archive {}", zipFile);
    }

    private static void cleanupFailedArchive(MessageProcessingContext ctx) {
        // Copies the recorded archive paths and adds the current message folder and staging root.
        // Paths that do not exist are skipped.
        var pathsToDelete = new ArrayList<>(ctx.archivePaths);
        if (ctx.folderPath != null) {
            pathsToDelete.add(Path.of(ctx.folderPath));
        }
        if (ctx.stagingRootPath != null) {
            pathsToDelete.add(ctx.stagingRootPath);
        }

        for (Path path : pathsToDelete) {
            try {
                if (!Files.exists(path)) {
                    continue;
                }
                // Directories are removed recursively and files directly. A false result or an
                // IOException is only logged, so the caller's original exception is not masked.
                boolean deleted = Files.isDirectory(path) ? ZipHelper.deleteFolder(path) : Files.deleteIfExists(path);
                if (!deleted) {
                    LOGGER.warn("Failed to delete incomplete beN archive path {}", path);
                }
            } catch (IOException ex) {
                LOGGER.warn("Failed to delete incomplete beN archive path {}", path, ex);
            }
        }
    }

    private static void cleanupStagingRoot(MessageProcessingContext ctx) throws IOException {
        // Called only on the success and skip paths. An undeletable staging root turns a finished
        // archive into a failure.
        if (ctx.stagingRootPath != null && Files.exists(ctx.stagingRootPath)) {
            if (!ZipHelper.deleteFolder(ctx.stagingRootPath)) {
                throw new IOException("Could not remove beN staging folder");
            }
        }
    }

    private static void deleteFailedEncryptedArchive(Path temporaryFolder, Path zipFile, Exception failure) {
        try {
            // Each cleanup step has its own try block, so a failure removing the archive still
            // lets the folder removal run.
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

    private static boolean isConfidentialMessage(MessageProcessingContext ctx) {
        // Either source is enough to treat the message as confidential.
        return XmlParser.isConfidentialXjustizMessage(ctx.xjustizNachrichtXml)
                || isConfidentialTransportReport(ctx.transportReport);
    }

    private static boolean isConfidentialTransportReport(TransportReport transportReport) {
        if (transportReport == null || transportReport.getMessageMetaData() == null
                || transportReport.getMessageMetaData().getMessageProperties() == null) {
            return false;
        }
        for (PropertyType property : transportReport.getMessageMetaData().getMessageProperties().getProperty()) {
            if (property.getKey() == null || property.getKey().getCode() == null || property.getValue() == null) {
                continue;
            }
            // The key code is stripped of non-alphanumeric characters and upper-cased. For
            // example, "is-vertraulich" becomes "ISVERTRAULICH", which contains "VERTRAULICH".
            var key = property.getKey().getCode().replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
            // The value is trimmed before comparing. " Ja " matches JA case-insensitively, while
            // "1" and "002" must match exactly. The first matching property returns true.
            var value = property.getValue().trim();
            if ((key.contains("CONFIDENTIAL") || key.contains("VERTRAULICH"))
                    && ("TRUE".equalsIgnoreCase(value) || "JA".equalsIgnoreCase(value)
                        || "YES".equalsIgnoreCase(value) || "1".equals(value) || "002".equals(value))) {
                return true;
            }
        }
        return false;
    }

    private static void discardArchiveFolder(MessageProcessingContext ctx) throws IOException {
        var folderPath = Paths.get(ctx.folderPath);
        // Deletes the decrypted message folder of a skipped confidential message. A failed delete
        // aborts with an exception, so the decrypted content is not left behind silently.
        if (Files.exists(folderPath) && !ZipHelper.deleteFolder(folderPath)) {
            throw new IOException("Could not remove skipped confidential message temporary folder");
        }
    }

    private static void copyOsciToExportFolder(MessageProcessingContext ctx) {
        try {
            Path osciSource = Path.of(ctx.technicalFolderPath, encryptedMessageFilename);
            Path osciTarget = Path.of(ctx.folderPath, osciContentDataFilename);
            // Files.copy without options fails if the target already exists. That error, like a
            // missing source, is only logged.
            Files.copy(osciSource, osciTarget);
        } catch (IOException ex) {
            LOGGER.warn("Failed to copy OSCI content data: " + ex.getMessage());
        }
    }

    private static void deleteWorkFolder(MessageProcessingContext ctx) {
        try {
            // Deletes the work folder, including the encrypted and decrypted copies, before the
            // message folder is zipped or moved.
            FileUtils.deleteDirectory(ctx.technicalFolder);
            LOGGER.debug("Successfully deleted work folder: " + ctx.technicalFolderPath);
        } catch (IOException ex) {
            LOGGER.warn("Failed to delete work folder: " + ex.getMessage());
        }
    }


    private static boolean getSecureTransmissionFromTransportReport(TransportReport transportReport) {
        MessageMetaData messageMetaData = transportReport.getMessageMetaData();
        if (messageMetaData == null) {
            return false;
        }
        MessageProperties messageProperties = messageMetaData.getMessageProperties();
        if (messageProperties == null) {
            return false;
        }

        // we try to find the vhn and vhn2 entry. if found, its value tells whether this is a secure transmission.
        // if not found, there is no info about it in this transport report and we treat it as not secure.
        for (PropertyType property : messageProperties.getProperty()) {
            KeyCodeType key = property.getKey();
            if (key != null && key.getCode() != null && property.getValue() != null) {
                // The first VHN or VHN2 property found decides, compared case-insensitively. A
                // value of "false" returns false immediately, even if a later property says
                // "true".
                if ("VHN".equalsIgnoreCase(key.getCode()) || "VHN2".equalsIgnoreCase(key.getCode())) {
                    return "TRUE".equalsIgnoreCase(property.getValue());
                }
            }
        }

        // Absent properties mean the report gives no information, which is treated as not secure.
        return false;
    }

    private static boolean isEebRequired(String xjustizXml) {
        if (xjustizXml == null) {
            return false;
        }

        // Matches either element spelling with the values true or 1. Namespace prefixes still
        // match because the match starts at the element's local name, but whitespace around the
        // value does not.
        return xjustizXml.contains("ruecksendung_EEB_erforderlich>true</")
                || xjustizXml.contains("ruecksendung_EEB_erforderlich>1</")
                || xjustizXml.contains("ruecksendungEEB.erforderlich>true</")
                || xjustizXml.contains("ruecksendungEEB.erforderlich>1</");
    }

    private static byte[] findAndDecryptSymmetricKey(List<String> encryptedKeys, List<PrivateKey> privateKeys) {
        // A null key list returns null, and so does an empty list, since neither loop runs.
        if (privateKeys == null) {
            return null;
        }
        LOGGER.debug("Checking " + encryptedKeys.size() + " encrypted keys and " + privateKeys.size() + " private keys.");
        // Private keys form the outer loop, so every encrypted key is tried with the first private
        // key before the second private key is used. Failed attempts are logged at debug level
        // only.
        for (PrivateKey privateKey : privateKeys) {
            for (String key : encryptedKeys) {
                try {
                    byte[] symmetricKey = Decrypter.decryptSymmetricKey(key, privateKey);
                    LOGGER.debug("Successfully decrypted symmetric key using private key.");
                    return symmetricKey;
                } catch (Exception ex) {
                    LOGGER.debug("Symmetric key did not match private key.");
                }
            }
        }
        return null;
    }

    /**
     * Called with the work folder path. A decryption failure, including a null key, is rethrown as
     * a RuntimeException and aborts the run.
     */
    private static void archiveDecryptedOsciContent(String messageContent, String folderPath, byte[] symmetricKey) {
        // Decrypt message content:
        try (FileOutputStream outputStream = new FileOutputStream(
                String.join(File.separator, folderPath, decryptedMessageContentFilename))) {
            byte[] decryptedContent = Decrypter.decryptUsingSymmetricKey(messageContent, symmetricKey);
            outputStream.write(decryptedContent);
        } catch (Exception ex) {
            throw new RuntimeException("Cannot archive message due to decryption failure", ex);
        }
    }

    private static void archiveRawTransportReport(TransportReport transportReport, String folderPath) {
        // Parse raw transport report:
        try (FileOutputStream outputStream = new FileOutputStream(
                String.join(File.separator, folderPath, rawTransportReportFilename))) {
            // A failure to extract or write the transport report is only logged; archiving
            // continues without that file.
            String rawTransportReport = TransportReportParser.extractRawTransportReport(transportReport);
            outputStream.write(rawTransportReport.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            LOGGER.error("Failed to parse raw transport report", ex);
        }
    }

    private static String archiveAndReturnProcessCard(TransportReport transportReport, String folderPath) {
        // Determine and parse process card:
        if (transportReport.getAdditionalReports() == null || transportReport.getAdditionalReports().getReport() == null || transportReport.getAdditionalReports().getReport().isEmpty()) {
            LOGGER.error("No process card found");
            return "";
        } else {
            // Only the first additional report is used as the process card; any extra ones are
            // ignored after a warning.
            if (transportReport.getAdditionalReports().getReport().size() > 1) {
                LOGGER.warn("Found " + transportReport.getAdditionalReports().getReport().size() + " process cards. Using first.");
            }
            byte[] processCardData = transportReport.getAdditionalReports().getReport().get(0).getData();

            if (processCardData == null || processCardData.length == 0) {
                LOGGER.error("Failed to extract process card from transport report");
                return "";
            }

            try (FileOutputStream outputStream = new FileOutputStream(
                    String.join(File.separator, folderPath, processCardFilename))) {
                outputStream.write(processCardData);
            } catch (Exception ex) {
                LOGGER.error("Failed to write process card", ex);
            }

            // Returned even if writing the file failed, so metadata extraction can still use the
            // process card.
            return new String(processCardData, StandardCharsets.UTF_8);
        }
    }

    private static void archiveAttachment(String attachmentName, String folderPath, Map<String, String> decryptedAttachments) {
        String subfolder = getSubfolderByAttachmentName(attachmentName);
        String folder = String.join(File.separator, folderPath, subfolder);
        File fullFolder = new File(folder);
        fullFolder.mkdirs();
        String fullPath = String.join(File.separator, folderPath, subfolder,
                FydloxUtility.replaceInvalidCharacters(attachmentName));
        try (FileOutputStream attachmentOutputStream = new FileOutputStream(fullPath)) {
            String attachmentContent = decryptedAttachments.get(attachmentName);
            // The stored content is Base64 text. A null or invalid value throws, which is logged
            // without stopping the remaining attachments.
            attachmentOutputStream.write(Base64.getDecoder().decode(attachmentContent));
        } catch (Exception ex) {
            LOGGER.error("Failed to archive attachment " + attachmentName, ex);
        }
    }

    /**
     * Certificates are processed in a fixed order: originator, addressee, authors, readers, then
     * signers. A certificate seen in several places is merged into one CertificateDetails with all
     * its roles. The method returns one entry per serial number.
     */
    private static Collection<CertificateDetails> analyzeAndArchiveCertificates(
            String encryptedMessage,
            String folderPath,
            Map<BigInteger, Inspection> inspections) {
        // The second map is keyed by the raw Base64 string, so a certificate repeated with
        // identical text is parsed only once.
        Map<BigInteger, CertificateDetails> serialNumberToCertificateDetails = new HashMap<>();
        Map<String, BigInteger> rawCertToSerialNumberMap = new HashMap<>();

        String fullCertFolderPath = String.join(File.separator, folderPath, certificateFolderName);
        Document encryptedMessageDocument = XmlParser.getDocumentFromXml(encryptedMessage);


        String rawSenderCertificate = XmlParser.extractSenderCertificate(encryptedMessageDocument);
        if (!StringUtils.isBlank(rawSenderCertificate)) {
            // Originator and addressee have fixed file names, so they are saved before parsing.
            // Authors and readers need the serial number for their file names.
            saveCertificateToFolder(fullCertFolderPath, rawSenderCertificate, originatorCertificateFilename);
            updateMapsAndReturnSerialNumber(rawSenderCertificate, CertificateRole.ORIGINATOR, serialNumberToCertificateDetails, rawCertToSerialNumberMap, inspections);
        }

        String rawRecipientCertificate = XmlParser.extractRecipientCertificate(encryptedMessageDocument);
        if (!StringUtils.isBlank(rawRecipientCertificate)) {
            saveCertificateToFolder(fullCertFolderPath, rawRecipientCertificate, addresseeCertificateFilename);
            updateMapsAndReturnSerialNumber(rawRecipientCertificate, CertificateRole.ADDRESSEE, serialNumberToCertificateDetails, rawCertToSerialNumberMap, inspections);
        }


        List<String> authorCertificates = XmlParser.extractAuthorCertificates(encryptedMessageDocument);
        authorCertificates.forEach(certString -> {
            BigInteger serialNumber = updateMapsAndReturnSerialNumber(certString, CertificateRole.AUTHOR, serialNumberToCertificateDetails, rawCertToSerialNumberMap, inspections);
            saveCertificateToFolder(fullCertFolderPath, certString, String.format(authorCertificateFilename, serialNumber));
        });

        List<String> readerCertificates = XmlParser.extractReaderCertificates(encryptedMessageDocument);
        readerCertificates.forEach(certString -> {
            BigInteger serialNumber = updateMapsAndReturnSerialNumber(certString, CertificateRole.READER, serialNumberToCertificateDetails, rawCertToSerialNumberMap, inspections);
            saveCertificateToFolder(fullCertFolderPath, certString, String.format(readerCertificateFilename, serialNumber));
        });

        List<String> signerCertificates = XmlParser.extractSignerCertificates(encryptedMessageDocument);
        signerCertificates.forEach(certString -> {
            // Signer certificates receive the AUTHOR role and the author file name. A signer who
            // is also an author overwrites the same author_<serial>.cer file with identical
            // content.
            BigInteger serialNumber = updateMapsAndReturnSerialNumber(certString, CertificateRole.AUTHOR, serialNumberToCertificateDetails, rawCertToSerialNumberMap, inspections);
            saveCertificateToFolder(fullCertFolderPath, certString, String.format(authorCertificateFilename, serialNumber));
        });

        return serialNumberToCertificateDetails.values();
    }

    private static BigInteger updateMapsAndReturnSerialNumber(
            String rawCertificate,
            CertificateRole role,
            Map<BigInteger, CertificateDetails> serialNumberToCertificateDetails,
            Map<String, BigInteger> rawCertToSerialNumberMap,
            Map<BigInteger, Inspection> inspections) {
        // Blank input returns null before either map is touched.
        if (StringUtils.isBlank(rawCertificate)) {
            return null;
        }
        BigInteger serialNumber = rawCertToSerialNumberMap.get(rawCertificate);
        // A repeat of the same raw text only adds the new role. For example, one certificate
        // listed as originator and author ends with both roles.
        if (serialNumber != null && serialNumberToCertificateDetails.get(serialNumber) != null) {
            serialNumberToCertificateDetails.get(serialNumber).addRole(role);
        } else {
            X509Certificate certificate = createCertificateFromBase64(rawCertificate);
            serialNumber = certificate.getSerialNumber();
            rawCertToSerialNumberMap.put(rawCertificate, serialNumber);
            // The matching inspection from the process card is looked up by serial number. When no
            // details can be built, the serial is still recorded in the raw map but no entry is
            // added.
            CertificateDetails certDetails = CertificateDetails.fromCertificateAndInspection(certificate, inspections.get(serialNumber));
            if (certDetails != null) {
                certDetails.addRole(role);
                serialNumberToCertificateDetails.put(serialNumber, certDetails);
            }
        }
        return serialNumber;
    }

    /**
     * Choices in order: the only addressee certificate, the only reader that is not also an
     * author, then the only certificate at all. For example, two addressee certificates skip the
     * first rule. If no rule yields exactly one, an empty string is returned.
     */
    public static String extractRecipientNameFromCertificates(List<CertificateDetails> certificateDetails) {
        List<CertificateDetails> addresseeCertificates = certificateDetails.stream()
                .filter(details -> details.getRoles().contains(CertificateRole.ADDRESSEE))
                .toList();
        if (addresseeCertificates.size() == 1) {
            return addresseeCertificates.get(0).getOwnerDetails().getCommonName();
        }
        List<CertificateDetails> readersWhoAreNotAuthors = certificateDetails.stream()
                .filter(c -> c.getRoles().contains(CertificateRole.READER)
                        && !c.getRoles().contains(CertificateRole.AUTHOR))
                .toList();
        if (readersWhoAreNotAuthors.size() == 1) {
            return readersWhoAreNotAuthors.get(0).getOwnerDetails().getCommonName();
        }
        if (certificateDetails.size() == 1) {
            return certificateDetails.get(0).getOwnerDetails().getCommonName();
        }
        return "";
    }

    private static X509Certificate createCertificateFromBase64(String certificateBase64) {
        if (certificateBase64 == null) {
            return null;
        }
        // DatatypeConverter decodes without failing on malformed characters. An invalid
        // certificate is logged and null is returned.
        final byte[] decoded = DatatypeConverter.parseBase64Binary(certificateBase64);
        try {
            return (X509Certificate) CertificateFactory
                    .getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(decoded));
        } catch (CertificateException ce) {
            LOGGER.warn("Invalid certificate string", ce);
            return null;
        }
    }

    private static void saveCertificateToFolder(String fullCertFolderPath, String certificateContent, String certFilename) {
        // Blank content is skipped with a warning, so no empty file is created.
        if (StringUtils.isBlank(certificateContent)) {
            LOGGER.warn("Certificate content unexpectedly blank");
            return;
        }
        File fullFolder = new File(fullCertFolderPath);
        // The certificates folder is created only when the first certificate is written.
        fullFolder.mkdirs();
        String certificateFilepath = String.join(File.separator, fullCertFolderPath, certFilename);
        try (FileOutputStream certificateOutputStream = new FileOutputStream(certificateFilepath)) {
            // The decoded binary bytes are written, not the Base64 text. A write failure is only
            // logged.
            certificateOutputStream.write(DatatypeConverter.parseBase64Binary(certificateContent));
        } catch (Exception ex) {
            LOGGER.error("Failed to archive certificate", ex);
        }
    }

    private static String getYear(MessageDirection direction, MessageListItem message) {
        if (MessageDirection.inbound.equals(direction)) {
            // Inbound messages are filed by initial fetch year and outbound ones by initial send
            // year. These must match the year used for the zip and folder targets.
            return String.valueOf(message.getInitialFetch().getYear());
        } else {
            return String.valueOf(message.getInitialSend().getYear());
        }
    }

    private static String getDatetimeFolderPrefix(MessageDirection direction, MessageListItem message) {
        if (MessageDirection.inbound.equals(direction)) {
            // Same direction rule as getYear, formatted for use in a file name.
            return TimeHelpers.formatTimeForFileName(message.getInitialFetch());
        } else {
            return TimeHelpers.formatTimeForFileName(message.getInitialSend());
        }
    }


    private static String getSubfolderByAttachmentName(String attachmentName) {
        // Only exact names from additionalAttachmentNames go to additionals; for example,
        // "Nachricht.xml" would go to attachments.
        return (additionalAttachmentNames.contains(attachmentName)) ? "additionals" : "attachments";
    }

}
