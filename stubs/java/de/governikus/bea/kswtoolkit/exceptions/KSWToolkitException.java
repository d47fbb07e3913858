/* Stand-in for the beA SDK's KSWToolkitException: checked failure of a toolkit operation. */
package de.governikus.bea.kswtoolkit.exceptions;

public class KSWToolkitException extends Exception {

    public KSWToolkitException(KSWToolkitErrorCode errorCode) {
        super(errorCode.name() + ": " + errorCode.getErrorMessage());
    }
}
