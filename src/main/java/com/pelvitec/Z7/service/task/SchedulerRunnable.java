/*
 * The runner ClientScheduler posts to its handler. Each run processes the pending head through
 * runNext.
 */
package com.pelvitec.Z7.service.task;

class SchedulerRunnable implements Runnable {

  final ClientScheduler scheduler;

  SchedulerRunnable(ClientScheduler scheduler) {
    this.scheduler = scheduler;
  }

  @Override
  public void run() {
    scheduler.runNext();
  }
}
