/*
 * Defines an unchecked exception built from a message alone, or from a message with the cause that
 * triggered it.
 */
package com.norravio.fydlox.common.exceptions;

public class LoginFailedException extends RuntimeException {
  public LoginFailedException(final String errorMessage, final Throwable exception) {
      super(errorMessage, exception);
  }

  public LoginFailedException(final String errorMessage) {
      super(errorMessage);
  }
}
