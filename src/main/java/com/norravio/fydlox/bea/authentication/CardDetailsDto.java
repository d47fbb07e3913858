/*
 * Immutable pair of a dialog result and the crypto information chosen with it. When that crypto
 * information is not null, AESHandlerFactory reuses it instead of asking for key material again.
 */
package com.norravio.fydlox.bea.authentication;

import de.governikus.bea.beaToolkit.crypto.LocalCryptoInformation;
import de.governikus.bea.beaToolkit.ui.DialogResult;

public class CardDetailsDto {

    private final DialogResult result;
    private final LocalCryptoInformation cryptoInformation;

    public CardDetailsDto(DialogResult result, LocalCryptoInformation cryptoInformation) {
        this.result = result;
        this.cryptoInformation = cryptoInformation;
    }

    public DialogResult getResult() {
        return result;
    }

    public LocalCryptoInformation getCryptoInformation() {
        return cryptoInformation;
    }
}
