/* Stand-in for the beA SDK's DialogResult: how a toolkit dialog ended and what it chose. */
package de.governikus.bea.beaToolkit.ui;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DialogResult {
    private final Reason reason;
    /** The choice on CMD_OK, e.g. a LocalCryptoInformation. */
    private final Object result;

    public enum Reason {
        CMD_OK, CMD_CANCEL
    }
}
