/* Stand-in for the beA SDK's DecryptSessionPayload: plain bean of the encrypted session key and the key store to open it. */
package de.governikus.bea.kswtoolkit.payload;

import de.brak.bea.application.dto.soap.dto.SessionKeySoapDTO;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DecryptSessionPayload {
    private SessionKeySoapDTO sessionKey;
    private File keyStoreFile;
    private char[] passwd;
}
