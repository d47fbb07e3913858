package com.norravio.fydlox.common.exceptions;

/**
 * Unchecked; thrown when the OS credential store cannot store, read or delete a secret.
 */
public class SecureStorageException extends RuntimeException {
    /**
     * Keeps the credential store's own exception as the cause.
     */
    public SecureStorageException(final String errorMessage, final Throwable exception) {
        super(errorMessage, exception);
    }

    /**
     * For failures that have no underlying exception.
     */
    public SecureStorageException(final String errorMessage) {
        super(errorMessage);
    }
}
