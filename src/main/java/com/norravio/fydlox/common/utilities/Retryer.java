/*
 * Calls the callable up to numberOfRetries plus one times and logs each failed attempt except the
 * last one, whose exception propagates; zero retries means a single attempt.
 */
package com.norravio.fydlox.common.utilities;

import java.security.InvalidParameterException;

public class Retryer {

  public static <T> T retry(LoggingCallable<T> callable, int numberOfRetries) throws Exception {
    if (numberOfRetries < 0) {
      throw new InvalidParameterException("Number of retries cannot be negative");
    } else {
      for (int i = 0; i < numberOfRetries; i++) {
        try {
          return callable.call();
        } catch (Exception ex) {
          callable.logRetryWarning(i, ex);
        }
      }
      return callable.call();
    }
  }
}
