/*
 * Defines an unchecked exception whose only constructor requires a message.
 */
package com.norravio.fydlox.common.exceptions;

public class PinMissingException extends RuntimeException {

    public PinMissingException(final String errorMessage) {
        super(errorMessage);
    }
}
