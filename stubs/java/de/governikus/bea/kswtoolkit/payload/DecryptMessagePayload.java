/* Stand-in for the beA SDK's DecryptMessagePayload: plain bean of a message to decrypt with the session's AES handler. */
package de.governikus.bea.kswtoolkit.payload;

import de.brak.bea.application.dto.soap.dto.MessageResponseSoapDTO;
import de.governikus.bea.beaToolkit.crypto.handler.AESHandler;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DecryptMessagePayload {
    private String sessionID;
    private AESHandler aesHandler;
    private MessageResponseSoapDTO message;
}
