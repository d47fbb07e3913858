/* Stand-in for the beA SDK's ValidateMessagePayload: plain bean of a message and its attachments to validate. */
package de.governikus.bea.kswtoolkit.payload;

import de.brak.bea.application.dto.soap.dto.AttachmentSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageResponseSoapDTO;
import de.governikus.bea.beaToolkit.crypto.handler.AESHandler;
import de.governikus.bea.kswtoolkit.validation.SignatureByNameMappingStrategy;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ValidateMessagePayload {
    private final MessageResponseSoapDTO message;
    private final List<AttachmentSoapDTO> attachments;
    /** The callers pass true; its meaning is not known from them. */
    private final boolean option;
    private final AESHandler aesHandler;
    private final SignatureByNameMappingStrategy mappingStrategy;
}
