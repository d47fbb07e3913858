/*
 * Defines an unchecked exception, so methods that throw it need no throws clause.
 */
package com.norravio.fydlox.common.exceptions;

public class FaultyCertificateFilepathException extends RuntimeException {
    /**
     * Leaves both the message and the cause null.
     */
    public FaultyCertificateFilepathException() {
    }

    public FaultyCertificateFilepathException(final String message) {
        super(message);
    }

    public FaultyCertificateFilepathException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
