/*
 * Tracks submitted tasks by id and routes them through a TaskQueue back to a dispatcher.
 * submitTask registers the task unless, for types not flagged singleInstance, a duplicate is
 * already in the map. It then enqueues a Message whose what is the task id and whose target is
 * this manager's handler, and when that message comes back, handleMessage looks the task up and
 * passes it to the dispatcher. Results arrive through deliverResult or finishWith, and complete
 * removes the task and notifies its callback.
 */
package com.pelvitec.Z7.service.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class TaskManager implements Handler.Callback {

  private final TaskQueue queue;
  private final TaskDispatcher dispatcher;
  /**
   * Holds the live tasks keyed by their ids. Entries are added on submit and leave on completion,
   * cancellation, removeTask or clearTasks.
   */
  protected final ConcurrentHashMap tasks;
  private volatile Handler handler;

  public TaskManager(TaskQueue queue, TaskDispatcher dispatcher, Looper messagePump) {
    this.queue = queue;
    this.dispatcher = dispatcher;
    this.handler = new Handler(messagePump, this);
    this.tasks = new ConcurrentHashMap();
  }

  /*
   * Dispatches the task whose id is the message's what.
   */
  @Override
  public boolean handleMessage(Message msg) {
    // No entry means the task left the map after its message was queued, so nothing is dispatched.
    final SDTask task = (SDTask) tasks.get(msg.what);
    if (task == null) {
      if (Z7Logger.isLoggable(Level.WARNING)) {
        Z7Logger.log(Level.WARNING, "TaskManager", "handleMessage: task missing with id, probably cancelled " + msg.what);
      }
      return false;
    }
    return dispatcher.dispatch(task);
  }

  public synchronized void submit(SDTask task) {
    submitTask(task);
  }

  public synchronized boolean submitTask(SDTask task) {

    // The status is reset before the duplicate check, so it is reset even when the task is then
    // rejected.
    task.resetStatus();

    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "TaskManager", "submitting task: " + task + "; listener: " + task.getCallback());
    }

    final boolean wasAdded = addTask(task);
    if (wasAdded) {

      // Send message to target service
      final TaskQueue queue = this.queue;
      final Z7Account service = task.getAccount();
      // A task with no account uses the manager's default queue. Otherwise the account picks the
      // queue for the task's type.
      final TaskQueue squeue = service == null ? queue : service.getServiceDispatcher(task.getType());
      if (Z7Logger.isLoggable(Level.FINEST)) {
        Z7Logger.log(Level.FINEST, "TaskManager", "putting task to message queue");
      }

      final Message msg = Message.obtain(handler, task.getId());
      squeue.enqueue(new TaskMessage(service, task.hasFlagOne(), task.hasFlagTwo(), msg), 0);
    }

    return wasAdded;
  }

  public void submitAt(SDTask task, long delay) {
    // A zero or negative delay submits at once on the caller's thread. A positive delay such as
    // 5000 posts a DelayedSubmission for the current uptime plus 5000 ms, and the task joins the
    // map only when that runs.
    if (delay <= 0) {
      if (Z7Logger.isLoggable(Level.FINEST)) {
        Z7Logger.log(Level.FINEST, "TaskManager", "submitting a timed task immediately " + task);
      }
      submit(task);
    } else {
      task.resetStatus();
      final long time = SystemClock.uptimeMillis() + delay;
      handler.postAtTime(new DelayedSubmission(this, task), time);
    }
  }

  // The same submissions under the names the adapters and stores use.

  public void submitDelayed(SDTask task, long delay) {
    submitAt(task, delay);
  }

  public void postDelayed(SDTask task, long delay) {
    submitAt(task, delay);
  }

  public void schedule(SDTask task, long delay) {
    submitAt(task, delay);
  }

  public boolean enqueue(SDTask task) {
    return submitTask(task);
  }

  public void scheduleTimeout(SDTask task, long timeout) {
    // The timeout task copies the original task's reference id, not its id, and goes through the
    // same delayed path.
    SDTask timeoutTask = new SDTask(SdTaskType.TIMEOUT, task.getAccount());
    timeoutTask.setReferenceId(task.getReferenceId());
    submitAt(timeoutTask, timeout);
  }

  private synchronized boolean addTask(SDTask task) {

    boolean largeObj = task.getType().singleInstance;
    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "TaskManager", "adding " + task + " to task list " + describeIds() + ", many: " + largeObj);
    }

    boolean added;
    // Types flagged singleInstance skip the duplicate check and are put straight in, replacing any
    // entry with the same id.
    if (largeObj) {
      tasks.put(task.getId(), task);
      added = true;
    }
    else {

      // See if an equivalent task is already on the queue,
      // to avoid scheduling duplicate processing.

      boolean alreadyThere = false;
      // A linear scan: the first live task that isDuplicateOf the new one blocks the add, and
      // submitTask then returns false without queueing a message.
      for (Iterator it = tasks.values().iterator(); it
          .hasNext();) {
        final SDTask dupTask = (SDTask) it.next();
        if (dupTask.isDuplicateOf(task)) {
          alreadyThere = true;
          break;
        }
      }

      if (!alreadyThere) {
        tasks.put(task.getId(), task);
        added = true;

      }
      else {
        added = false;
        if (Z7Logger.isLoggable(Level.WARNING)) {
          Z7Logger.log(Level.WARNING, "TaskManager", "task already added " + task);
        }
      }
    }

    return added;
  }

  public void clearTasks() {
    this.tasks.clear();
  }

  public SDTask getTask(int id) {
    return (SDTask) tasks.get(id);
  }

  public void complete(SDTask task, Result result) {

    if (Z7Logger.isLoggable(Level.FINE)) {
      Z7Logger.log(Level.FINE, "TaskManager", "doDone: " + task + "; res: " + result);
    }

    boolean isFound = false;
    // Removing the task first means a second complete for the same task finds nothing and only
    // logs, so the callback is not notified twice.
    SDTask fromList = (SDTask) tasks.remove(task.getId());
    if (fromList != null) {

      if (Z7Logger.isLoggable(Level.FINEST)) {
        Z7Logger.log(Level.FINEST, "TaskManager", "Done with task " + task);
      }

      isFound = true;
    }

    if (!isFound) {
      if (Z7Logger.isLoggable(Level.WARNING)) {
        Z7Logger.log(Level.WARNING, "TaskManager", "doDone called on a task that is not found. " + task);
      }
    }
    else {
      task.notifyCallback(result);
      task.markDone();
    }
  }

  public synchronized SDTask cancelTask(int taskId){
    SDTask task;
    if (Z7Logger.isLoggable(Level.FINE)) {
      Z7Logger.log(Level.FINE, "TaskManager", "cancel task #" + taskId);
    }
    task = (SDTask) tasks.get(taskId);
    // See if referenceid is present and if need to cancel the reference task
    if (task == null){
      task = findByRefId(taskId);
    }
    if (task != null) {
      TaskStatus status = task.getStatus();
      task.cancel();
      task.setParam(10003, Result.CANCELED);
      // A task that was in WAIT before the cancel stays in the map, so a later result can still
      // find and complete it. Any other task is removed, along with this handler's queued messages
      // whose what is its id.
      if (status != TaskStatus.WAIT) {
        tasks.remove(task.getId());
        handler.removeMessages(task.getId());
      }
    }
    else {
      if (Z7Logger.isLoggable(Level.FINE)) {
        Z7Logger.log(Level.FINE, "TaskManager", "cancel task failed: task #" + taskId + " not found.");
      }
    }
    return task;
  }

  public void deliverResult(Object response, Failure status, Object property) {
    // response must be an Integer task id, and an unknown id is ignored.
    SDTask task = getTask(((Integer)response).intValue());

    if (task != null){
      // The result is CANCELED when the task's status is CANCELED. Otherwise it is the failure's
      // result when a failure is given, or SUCCESS.
      Result result = Result.SUCCESS;
      boolean err = (status != null);
      if (task.getStatus() == TaskStatus.CANCELED) {
        result = Result.CANCELED;
      }
      else {
        if (err) {
          result = status.getResult();
        }
      }
      // The failure takes precedence over property as param 10009, and nothing is stored when both
      // are null.
      Object res = status != null ? status : property;
      if (res != null) { // propagate also error messages
        task.setParam(10009, res);
      }
      complete(task, result);
    }
  }


  private SDTask findByRefId(int refId) {
    SDTask targetTask = null;
    for (Iterator it=tasks.values().iterator(); it.hasNext();) {
      SDTask task = (SDTask)it.next();
      if (task.getReferenceId() == refId) {
        targetTask = task;
        if (Z7Logger.isLoggable(Level.FINE)){
          Z7Logger.log(Level.FINE, "TaskManager", "found reference id " + refId + " for task " + task);
        }
        break;
      }
    }
    return targetTask;
  }

  /**
   * Uses the same scan as addTask's duplicate check but returns the match. Map iteration order
   * decides which task wins when several qualify, and the result is null when none does.
   */
  SDTask findEquivalent(SDTask other) {

    SDTask task = null;
    for (Iterator it = tasks.values().iterator(); it.hasNext();) {
      SDTask dupTask = (SDTask)it.next();
      if (dupTask.isDuplicateOf(other)) {
        task = dupTask;
        break;
      }
    }
    return task;
  }

  public boolean hasPendingSync() {
    boolean hasPendingSync = false;
    for (Iterator it=tasks.values().iterator(); it.hasNext();) {
      SDTask task = (SDTask)it.next();
      // Only the two sync types count, and only while they are RUNNING or WAIT.
      if ((SdTaskType.EAS_FOLDER_SYNC == task.getType()) || (SdTaskType.EAS_SYNC_CONTENT == task.getType())) {
        TaskStatus status = task.getStatus();
        if (status == TaskStatus.RUNNING || status == TaskStatus.WAIT){
          hasPendingSync = true;
          break;
        }
      }
    }
    return hasPendingSync;
  }

  private String describeIds() {
    final StringBuffer buf = new StringBuffer();
    buf.append('[');
    for (Iterator it = tasks.values().iterator(); it.hasNext();) {
      SDTask task = (SDTask) it.next();
      // Produces a string such as [3,5,] with a trailing comma, and is used only in addTask's log
      // line.
      buf.append(task.getId()).append(',');
    }
    return buf.append(']').toString();
  }

  void removeTask(SDTask task){
    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "TaskManager", "removing task " + task);
    }
    if (tasks.remove(task.getId()) == null) {
      if (Z7Logger.isLoggable(Level.SEVERE)){
        Z7Logger.log(Level.SEVERE, "TaskManager", "task not found " + task);
      }
    }
  }

  void finishWith(Integer taskId, Failure status){
    // An id not in the map is redirected to the task that references it. For example, with no task
    // 7 but task 12 having reference id 7, the result goes to task 12; otherwise the given id is
    // used as is.
    Integer id = null;
    if (tasks.get(taskId) == null){
      SDTask referencingTask = findByRefId(taskId.intValue());
      if (referencingTask != null) {
        id = Integer.valueOf(referencingTask.getId());
      }
    }
    if (id == null){
      id = taskId;
    }
    deliverResult(id, status, null);
  }

  String dumpTasks() {
    String result;
    StringBuilder sb = null;
    try {
      final Collection col = tasks.values();
      // The concurrent map can change during iteration, so the count is approximate. The buffer is
      // presized at 40 plus 80 characters per task.
      final int size = col.size();
      sb = new StringBuilder(40+size*80);
      sb.append("Scheduler dump:\n");
      sb.append("Approx. # of tasks: ").append(size).append('\n');
      for (Iterator it = col.iterator(); it.hasNext();) {
        final SDTask task = (SDTask) it.next();
        sb.append("  -- ").append(task.toString()).append('\n');
      }
      result = sb.toString();
    }
    catch (Exception ex) {
      // A failure partway through keeps what was already written and appends the exception. If
      // even that fails, a fixed message is returned.
      if (sb == null) {
        result = "[Failed to dump tasks!]";
      }
      else {
        try {
          sb.append("\nTask dump failed: ").append(ex).append('\n');
          result = sb.toString();
        }
        catch (Exception ex2) {
          result = "[Failed to dump tasks!]";
        }
      }
    }

    return result;
  }

}
