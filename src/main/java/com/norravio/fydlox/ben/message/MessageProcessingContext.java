/*
 * Holds the mutable state shared by the steps that process one message. The constructor sets the
 * message, its direction, target folder, transport report, mailbox configuration and private keys,
 * and the remaining fields are filled in as processing goes on. The class has no behaviour of its
 * own; code in the same package reads and writes its fields directly.
 */
package com.norravio.fydlox.ben.message;

import com.norravio.fydlox.ben.message.dto.CertificateDetails;
import com.norravio.fydlox.ben.message.dto.DecryptedMessage;
import com.norravio.fydlox.ben.message.dto.EncryptedMessage;
import com.norravio.fydlox.ben.message.dto.MessageListItem;
import com.norravio.fydlox.ben.message.dto.ProcessCard;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MessageDirection;
import com.norravio.fydlox.common.dto.MessageMetadata;

import de.ixnotec.transport.xta._211.TransportReport;

import java.io.File;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

/**
 * Gemeinsamer, mutabler Zustands-Träger für den Verarbeitungs-Flow einer
 * einzelnen BEN-Nachricht.
 */
final class MessageProcessingContext {

    // --- unveränderliche Identifikations-/Konfigurationsdaten ---
    final DataHandler handler;
    final MessageDirection direction;
    final String targetFolder;
    final MessageListItem message;
    final TransportReport transportReport;
    final MailboxConfiguration benConfig;

    /**
     * Unlike the other constructor arguments, privateKeys is not final and can be replaced after
     * construction.
     */
    List<PrivateKey> privateKeys;
    String folderPath;
    Path stagingRootPath;
    String technicalFolderPath;
    File technicalFolder;
    Path encrypted;
    EncryptedMessage encryptedDataParts;
    byte[] symmetricKey;
    MessageMetadata messageMetadata;
    String rawProcessCard;
    ProcessCard processCard;

    /**
     * These collections are final and created here, so they are never null, and steps add to them
     * instead of replacing them.
     */
    final List<CertificateDetails> certificateDetails = new ArrayList<>();
    final List<Path> archivePaths = new ArrayList<>();
    DecryptedMessage parsedMessage;
    String visitingCardXml;
    /**
     * LinkedHashMap keeps the attachment sizes in the order they were put.
     */
    final Map<String, Integer> attachmentSizes = new LinkedHashMap<>();
    String xjustizNachrichtXml;
    String vhnXml;
    String recipientName;
    boolean confidential;

    /**
     * Only these arguments are set here; every other reference field stays null and confidential
     * stays false until some code assigns them.
     */
    MessageProcessingContext(DataHandler handler,
                             MessageDirection direction,
                             String targetFolder,
                             List<PrivateKey> privateKeys,
                             MessageListItem message,
                             TransportReport transportReport,
                             MailboxConfiguration benConfig) {
        this.handler = handler;
        this.direction = direction;
        this.targetFolder = targetFolder;
        this.privateKeys = privateKeys;
        this.message = message;
        this.transportReport = transportReport;
        this.benConfig = benConfig;
    }
}
