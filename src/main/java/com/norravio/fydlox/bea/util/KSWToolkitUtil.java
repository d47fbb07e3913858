/*
 * Wraps the toolkit singleton for one session. It holds a session ID, an AES handler and an
 * optional validation API, and copies them into a fresh payload for each decryption or validation
 * call. Messages go to decryptMessage, attachments go to decryptAttachment together with their
 * owning message, and generateVerificationReport validates over whichever attachment list is
 * available.
 */
package com.norravio.fydlox.bea.util;

import de.brak.bea.application.dto.soap.dto.AttachmentSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageResponseSoapDTO;
import de.brak.bea.ksw_validation.dto.v1.ValidationApi;
import de.governikus.bea.beaPayload.kanzleisoftware.KanzleiMessage;
import de.governikus.bea.beaToolkit.crypto.handler.AESHandler;
import de.governikus.bea.kswtoolkit.KSWToolkit;
import de.governikus.bea.kswtoolkit.exceptions.KSWToolkitException;
import de.governikus.bea.kswtoolkit.payload.AttachmentPayload;
import de.governikus.bea.kswtoolkit.payload.DecryptMessagePayload;
import de.governikus.bea.kswtoolkit.payload.ValidateMessagePayload;
import de.governikus.bea.kswtoolkit.validation.SignatureByNameMappingStrategy;
import de.governikus.bea.kswtoolkit.validation.result.ValidateMessageResult;

import java.io.File;
import java.util.List;

public class KSWToolkitUtil {
    /**
     * Set at construction and copied into every payload; nothing in this class reassigns these
     * fields.
     */
    private String sessionId;
    private AESHandler aesHandler;
    /**
     * Stays null when the two-argument constructor is used, and is then passed on as null to
     * validation.
     */
    private ValidationApi validationApi;


    /**
     * Returns the same handler used for decryption, so callers and this class share one handler
     * instance.
     */
    public AESHandler getAesHandler() {
        return aesHandler;
    }

    public KSWToolkitUtil(String sessionId, AESHandler aesHandler) {
        this.sessionId = sessionId;
        this.aesHandler = aesHandler;
    }

    public KSWToolkitUtil(String sessionId, AESHandler aesHandler, ValidationApi validationApi) {
        this.sessionId = sessionId;
        this.aesHandler = aesHandler;
        this.validationApi = validationApi;
    }

    public KanzleiMessage decryptMessage(MessageResponseSoapDTO message) throws KSWToolkitException {
        DecryptMessagePayload decryptMessagePayload = new DecryptMessagePayload();
        decryptMessagePayload.setSessionID(sessionId);
        decryptMessagePayload.setAesHandler(aesHandler);
        decryptMessagePayload.setMessage(message);
        return KSWToolkit.getInstance().decryptMessage(decryptMessagePayload);
    }

    /**
     * The payload needs the owning message as well as the attachment.
     */
    public File decryptAttachment(AttachmentSoapDTO attachment, MessageResponseSoapDTO message) throws KSWToolkitException {
        AttachmentPayload attachmentPayload = new AttachmentPayload();
        attachmentPayload.setSessionID(sessionId);
        attachmentPayload.setAesHandler(aesHandler);
        attachmentPayload.setMessage(message);
        attachmentPayload.setAttachment(attachment);
        return KSWToolkit.getInstance().decryptAttachment(attachmentPayload);

    }

    /**
     * Example: with fullAttachments empty and metadata holding two entries, both the payload and
     * the mapping strategy get those two entries; with no metadata either, they get an empty
     * immutable list.
     */
    public ValidateMessageResult generateVerificationReport(MessageResponseSoapDTO messageDto, final List<AttachmentSoapDTO> fullAttachments) throws KSWToolkitException {
        // falls back to the message's attachment metadata when no full attachments are given
        final List<AttachmentSoapDTO> attachments = fullAttachments != null && !fullAttachments.isEmpty()
                ? fullAttachments
                : messageDto.getAttachmentMetadata() != null
                ? messageDto.getAttachmentMetadata()
                : List.of();

        // The same list feeds both the payload and the signature mapping strategy, so they always
        // see the same set of attachments.
        ValidateMessagePayload validateMessagePayload = new ValidateMessagePayload(
                messageDto,
                attachments,
                true,
                aesHandler,
                new SignatureByNameMappingStrategy(attachments));
        return KSWToolkit.getInstance().validateMessage(
                validationApi, // may be null
                validateMessagePayload);
    }

}
