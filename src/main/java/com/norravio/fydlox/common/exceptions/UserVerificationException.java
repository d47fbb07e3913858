/*
 * Defines an unchecked exception that can be built from a message alone, a message with a cause,
 * or a cause alone.
 */
package com.norravio.fydlox.common.exceptions;

public class UserVerificationException extends RuntimeException {

    public UserVerificationException(final String message) { super(message); }

    public UserVerificationException(final String message, final Throwable throwable) { super(message, throwable); }

    /**
     * The message is taken from the cause's toString, or is null if the cause is null.
     */
    public UserVerificationException(final Throwable cause) { super(cause); }
}
