package com.norravio.fydlox.common.constants;

/**
 * Constants of a licensed user (contract).
 */
public final class UserConstants {

    /**
     * Holds only static members and is never instantiated.
     */
    private UserConstants() {
    }

    /**
     * Contract status; the constant names are spelled as the contract server sends them.
     */
    public enum Status {
        Active,
        Inactive
    }

    /**
     * Why an e-mail is requested from the contract server; toString() is sent as "reason".
     */
    public enum EmailReason {
        /**
         * toString() is not overridden, so the constant name is what gets sent; renaming changes
         * the request.
         */
        EDIT,
        VIEW,
        TERMINATE
    }

    /**
     * Maps "Active"/"Inactive" in any case to the status; anything else, including null, gives
     * null.
     */
    public static Status statusFromString(String status) {
        // equalsIgnoreCase(null) is false for every constant, so null input falls through to null.
        for (Status value : Status.values()) {
            if (value.name().equalsIgnoreCase(status)) {
                return value;
            }
        }
        return null;
    }
}
