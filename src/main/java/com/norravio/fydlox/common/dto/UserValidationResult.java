package com.norravio.fydlox.common.dto;

import com.norravio.fydlox.common.constants.LoginError;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Result of a user validation; the login error is null when the user is valid.
 */
@Getter
@AllArgsConstructor
public class UserValidationResult {
    /**
     * This class does not tie valid to loginError; callers must set both consistently.
     */
    private final boolean valid;
    private final LoginError loginError;
}
