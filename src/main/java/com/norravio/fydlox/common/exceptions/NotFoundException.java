package com.norravio.fydlox.common.exceptions;

/**
 * Unchecked; thrown when a server answers 404.
 */
public class NotFoundException extends RuntimeException {
    /**
     * Carries only a message, with no status code or cause.
     */
    public NotFoundException(final String errorMessage) {
        super(errorMessage);
    }
}
