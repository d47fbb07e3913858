package com.norravio.fydlox.common.constants;

/**
 * Reason why a login or user validation failed.
 */
public enum LoginError {
    /**
     * UNKNOWN_ERROR is the fallback; a new reason needs its own constant.
     */
    NOT_LOGGED_IN,
    NOT_MAIN_USER,
    SAFE_ID_MISMATCH,
    SUBSCRIPTION_EXPIRED,
    UPDATE_REQUIRED,
    UNKNOWN_ERROR
}
