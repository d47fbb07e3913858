/* Stand-in for the beA SDK's ConfirmKey: keys of the toolkit's confirmation texts. */
package de.governikus.bea.beaToolkit.ui;

public enum ConfirmKey {
    RSAHANDLER_ALERT_WRONG_PING_MSG
}
