/*
 * TaskManager.submitAt posts this for a set uptime. When the handler runs it, the task goes
 * through the normal submit path.
 */
package com.pelvitec.Z7.service.task;

class DelayedSubmission implements Runnable {
  final SDTask task;
  final TaskManager scheduler;

  DelayedSubmission(TaskManager scheduler, SDTask task) {
    this.scheduler = scheduler;
    this.task = task;
  }

  @Override
  public void run() {
    scheduler.submit(task);
  }
}
