package com.norravio.fydlox.common.constants;

/**
 * How confidential messages are archived. The constant names are the wire format of the contract
 * server (sent with name(), read with valueOf).
 */
public enum ConfidentialMessageArchivingOption {
    /**
     * Renaming a constant breaks reading values the contract server already holds.
     */
    ARCHIVE_ENCRYPTED,
    ARCHIVE_UNENCRYPTED,
    DO_NOT_ARCHIVE
}
