/* Stand-in for the beA SDK's LoginUserPayload: plain bean of the login inputs (key store, password, CRAM endpoint). */
package de.governikus.bea.kswtoolkit.payload;

import de.governikus.bea.beaToolkit.crypto.LocalCryptoInformation;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

@Getter
public class LoginUserPayload {
    @Setter private File keyStoreFile;
    @Setter private char[] passwd;
    @Setter private String cramEndpoint;
    /** The token chosen earlier, if any. */
    private LocalCryptoInformation localCryptoInformation;
}
