/* Stand-in for the beA SDK's McardErrorCodeUtil: maps smart card error codes to warning texts. */
package de.governikus.bea.beaToolkit.util;

public final class McardErrorCodeUtil {

    private McardErrorCodeUtil() {
    }

    public static WarningKey getWarningKey(int errorCode) {
        throw new UnsupportedOperationException("not yet");
    }

    /** A warning's title and text. */
    public interface WarningKey {
        String getTitle();

        String getMessage();
    }
}
