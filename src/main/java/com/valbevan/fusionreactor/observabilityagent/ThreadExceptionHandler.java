/*
 * Keeps the most recent uncaught exception from any thread it is attached to, replacing earlier
 * ones. getAndClearException returns it and resets it to null.
 */
package com.valbevan.fusionreactor.observabilityagent;

public class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

  private Throwable e;

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    this.e = e;
  }

  public Throwable getException() {
    return e;
  }

  public Throwable getAndClearException() {
    Throwable ret = e;
    e = null;
    return ret;
  }
}
