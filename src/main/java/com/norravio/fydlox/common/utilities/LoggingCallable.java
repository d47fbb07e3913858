/*
 * A Callable that also reports each failed attempt, as Retryer expects.
 */
package com.norravio.fydlox.common.utilities;

import java.util.concurrent.Callable;

public abstract class LoggingCallable<T> implements Callable<T> {

  public abstract void logRetryWarning(int i, Exception e);
}
