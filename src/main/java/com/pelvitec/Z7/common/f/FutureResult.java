/*
 * A one-shot Future: complete stores a value and opens a single-count latch, and get blocks until
 * complete or cancel opens it.
 */
package com.pelvitec.Z7.common.f;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class FutureResult implements Future {

  private Object value;
  private CountDownLatch latch = new CountDownLatch(1);
  private boolean cancelled = false;

  public void complete(final Object value) {
    this.value = value;

    latch.countDown();
  }

  @Override
  public boolean cancel(final boolean mayInterruptIfRunning) {
    // Cancel fails once the latch is open; mayInterruptIfRunning is ignored.
    if (latch.getCount() == 0) {
      return false;
    }
    cancelled = true;

    latch.countDown();

    return cancelled;
  }

  @Override
  public Object get() throws InterruptedException {
    latch.await();
    return value;
  }

  @Override
  public Object get(final long timeout, TimeUnit unit) throws InterruptedException {
    // On timeout this returns the current value, which is null if the result was never completed,
    // instead of throwing.
    latch.await(timeout, unit);
    return value;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public boolean isDone() {
    return latch.getCount() == 0;
  }
}
