/*
 * Defines an unchecked exception that takes a message, plus an optional cause so the original
 * stack trace stays attached.
 */
package com.norravio.fydlox.common.exceptions;

public class GatewayException extends RuntimeException {
    public GatewayException(final String errorMessage, final Throwable exception) {
        super(errorMessage, exception);
    }

    public GatewayException(final String errorMessage) {
        super(errorMessage);
    }
}
