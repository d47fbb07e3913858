package com.norravio.fydlox.common.constants;

/**
 * Outcome of archiving one message.
 */
public enum MessageArchiveStatus {
    /**
     * Only two outcomes; this enum does not carry a failure reason.
     */
    SUCCESS,
    FAILURE
}
