package com.pelvitec.Z7.service.task;

import com.pelvitec.contact.ClientContext;
import com.pelvitec.connection.ClientConnectionManager;
import com.pelvitec.token.Result;

import java.util.Date;

public class ScheduledCallback {

  int id;
  long delaySeconds;
  /**
   * Wall-clock millis of creation or of the last partial countdown in remainingDelay.
   */
  long timestamp;
  Task task;
  TaskHandler callback;

  ScheduledCallback(int id, long delaySec, TaskHandler callback, Task task) {
    this.id = id;
    this.delaySeconds = delaySec;
    this.timestamp = (new Date()).getTime();
    this.callback = callback;
    this.task = task;
  }

  @Override
  public String toString() {
    return "<Z7ClientCallback #" + id + " in:" + delaySeconds + " " + task + ">";
  }

  Result invoke() {
    // The assert only runs when assertions are enabled.
    assert (callback != null);
    return callback.handle(task);
  }

  /**
   * Mutates state by counting delaySeconds down and moving timestamp forward by the whole seconds
   * counted. For example, 10 s with 3.5 s elapsed gives 7 s, and the 0.5 s fraction carries over.
   */
  long remainingDelay(ClientContext clientContext) {
    if (delaySeconds <= 0)
      return 0L;

    // A new task with a sequence number is due at once while connected
    if (task.sequence > 0) {
      if (task.getState() == TaskState.Z7_TASK_STATE_NEW) {
        ClientConnectionManager settingsStore = clientContext.getConnectionManager();
        if (settingsStore != null && settingsStore.isConnected()) {
          delaySeconds = 0L;
          return delaySeconds;
        }
      }
    }

    final long now = (new Date()).getTime();
    final long diffMillis = now - timestamp;

    // Once the delay has elapsed it stays 0 on every later call.
    if (diffMillis >= delaySeconds * 1000) {
      delaySeconds = 0L;
    } else {
      final long elapsedSeconds = diffMillis / 1000;
      delaySeconds -= elapsedSeconds;
      timestamp += elapsedSeconds * 1000;
    }
    return delaySeconds;
  }
}
