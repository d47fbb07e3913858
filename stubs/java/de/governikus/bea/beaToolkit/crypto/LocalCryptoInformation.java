/* Stand-in for the beA SDK's LocalCryptoInformation: plain bean of the chosen user token (worker, key aliases, smart card or not). */
package de.governikus.bea.beaToolkit.crypto;

import de.governikus.bea.beaToolkit.crypto.worker.CipherWorker;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LocalCryptoInformation {
    private CipherWorker cipherWorker;
    private String signAlias;
    private String cryptoAlias;
    private boolean smartcard;
}
