/* Stand-in for the beA SDK's CalledFromActionEnum: the action on whose behalf a crypto dialog is shown. */
package de.governikus.bea.beaToolkit.certificateCache;

public enum CalledFromActionEnum {
    LOGIN_USER
}
