/*
 * Defines an unchecked exception that carries a message, optionally with the underlying failure
 * kept as its cause.
 */
package com.norravio.fydlox.common.exceptions;

public class FydloxException extends RuntimeException {
    public FydloxException(final String errorMessage, final Throwable exception) {
        super(errorMessage, exception);
    }

    public FydloxException(final String errorMessage) {
        super(errorMessage);
    }
}
