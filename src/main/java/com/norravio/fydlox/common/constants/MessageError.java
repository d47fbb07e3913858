package com.norravio.fydlox.common.constants;

/**
 * Reason why a message could not be archived.
 */
public enum MessageError {
    /**
     * UNKNOWN_ERROR is the fallback when no specific reason applies.
     */
    CONFIDENTIAL_MESSAGE_NOT_ARCHIVED,
    DECRYPTION_ERROR,
    DOWNLOAD_ERROR,
    UNKNOWN_ERROR
}
