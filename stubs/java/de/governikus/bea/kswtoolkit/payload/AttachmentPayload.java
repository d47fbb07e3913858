/* Stand-in for the beA SDK's AttachmentPayload: plain bean of one attachment of a message to decrypt. */
package de.governikus.bea.kswtoolkit.payload;

import de.brak.bea.application.dto.soap.dto.AttachmentSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageResponseSoapDTO;
import de.governikus.bea.beaToolkit.crypto.handler.AESHandler;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AttachmentPayload {
    private String sessionID;
    private AESHandler aesHandler;
    private MessageResponseSoapDTO message;
    private AttachmentSoapDTO attachment;
}
