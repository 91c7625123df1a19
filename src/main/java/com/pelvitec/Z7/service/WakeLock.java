package com.pelvitec.Z7.service;

/**
 * A wake lock: acquire() takes it and release() lets it go, each reporting a boolean.
 */
public abstract interface WakeLock {
  public abstract boolean acquire();

  public abstract boolean release();
}
