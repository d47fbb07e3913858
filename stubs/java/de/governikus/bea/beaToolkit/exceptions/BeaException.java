/* Stand-in for the beA SDK's BeaException: unchecked failure of a toolkit call. */
package de.governikus.bea.beaToolkit.exceptions;

public class BeaException extends RuntimeException {

    public BeaException(Throwable cause) {
        super(cause);
    }
}
