/*
 * The possible outcomes of processing one message: archived, or skipped as confidential.
 */
package com.norravio.fydlox.ben.message;

public enum MessageProcessingResult {
    ARCHIVED,
    SKIPPED_CONFIDENTIAL
}
