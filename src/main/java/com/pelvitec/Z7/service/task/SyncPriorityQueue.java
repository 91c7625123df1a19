package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.concurrent.ArrayBlockingQueue;

/*
 * Implementation of the priority shift that happens when multiple concurrent sync's are
 * taking place.
 * Each time a sync is started the priority is shifted by 1.
 * When all syncs are completed the priority is reset to normal.
 */
public class SyncPriorityQueue {

  /**
   * Starts at 101. Each acquire lowers it by one, and reset restores 101 once every acquire has
   * been released.
   */
  private int priority = 101;
  private int activeCount = 0;
  private ArrayBlockingQueue queue = new ArrayBlockingQueue(500);

  /*
   * If a long sync is occurring all new request to the queue are shifted by 1
   */
  public synchronized int getPriority() {
    return priority;
  }

  /*
   * Notifies the queue that a long running task is starting
   */
  public synchronized void acquire() {
    activeCount++;
    priority--;
  }

  /*
   * Add a task to the queue that is processed in order received
   */
  public synchronized void add(SDTask task) {
    // The queue holds at most 500 tasks. ArrayBlockingQueue.add throws IllegalStateException when
    // it is full.
    queue.add(task);
  }

  /**
   * Returns null when the queue is empty. Both add and take hold this monitor, so the peek check
   * ensures queue.take never blocks.
   */
  public synchronized SDTask take() {
    SDTask task = null;
    try {
      if (queue.peek() != null) {
        task = (SDTask) queue.take();
      }
    }
    catch (InterruptedException ex) {
      Z7Logger.severe("SyncPriority", "Error Retrieving task.");
      Thread.currentThread().interrupt();
      task = (SDTask) queue.poll();
    }
    return task;
  }

  /*
   * Notify the queue that a long running task is completing
   */
  public synchronized void release() {
    // An extra release without a matching acquire drives the count to zero or below. reset then
    // puts it back to 0.
    if (--activeCount <= 0) {
      reset();
    }
  }

  /*
   * Reset the queue
   */
  private synchronized void reset() {
    activeCount = 0;
    priority = 101;
  }

}
