package com.pelvitec.Z7.service.task;

/**
 * Called on the manager's looper for each live task whose message comes back.
 */
public interface TaskDispatcher {
  /**
   * Dispatches the given task.
   *
   * @param task
   *            the task to dispatch
   * @return the value the task manager returns from handleMessage
   */
  public boolean dispatch(SDTask task);

}
