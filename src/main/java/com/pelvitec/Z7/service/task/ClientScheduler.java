/*
 * Runs task callbacks one at a time on the looper of the context's message handler, ordered by
 * remaining delay. schedule adds an entry to the shared pending list and re-posts the single
 * runner for the head entry. The runner calls runNext, which removes the head and invokes it
 * outside the lock, then posts the runner for the new head. Every access to pending is
 * synchronized on the list itself.
 */
package com.pelvitec.Z7.service.task;

import android.os.Handler;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.token.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClientScheduler {

  protected final Handler handler;

  ClientContext host;
  int nextId;
  List pending;
  boolean running;

  public ClientScheduler(ClientContext ctx) {
    handler = new Handler(ctx.getMessageHandler().getLooper());
    nextId = 0;
    running = false;
    this.host = ctx;
    pending = new ArrayList();
  }

  public boolean schedule(TaskHandler callback, Task Task, long delayMillis) {
    ScheduledCallback next = null;

    synchronized (pending) {

      // Integer division drops the sub-second part, so 1500 ms becomes 1 s and 999 ms becomes 0 s,
      // which is due at once.
      final long delaySeconds = delayMillis / 1000;
      next = new ScheduledCallback(nextId++, delaySeconds, callback, Task);

      Z7Logger.finest("Z7ClientScheduler",
          "ScheduleCallback (qSize:" + pending.size() + "):" + Task + " in " + delaySeconds);

      if (pending.isEmpty()) {
        pending.add(0, next);
      } else {
        pending.add(next);
        // The sort calls remainingDelay on the entries, so their delays are brought up to date
        // before the head is chosen and posted.
        Collections.sort(pending, comparator);
        next = (ScheduledCallback) pending.get(0);
      }
    }
    if (next != null) {
      scheduleEntry(next);
    }
    return true;
  }

  protected boolean scheduleEntry(ScheduledCallback tobescheduled) {
    // Removing the earlier post first keeps at most one runner pending, timed for the entry being
    // scheduled.
    cancelScheduled();
    Z7Logger.finest("Z7ClientScheduler",
        "schedule " + tobescheduled + " , due in " + tobescheduled.delaySeconds);
    handler.postDelayed(runner, tobescheduled.delaySeconds * 1000);
    return true;
  }

  protected void runNext() {
    ScheduledCallback next = null;
    synchronized (pending) {
      if (!pending.isEmpty()) {
        next = (ScheduledCallback) pending.get(0);
        pending.remove(0);
      }
    }
    // will call handler
    if (next != null) {
      running = true;
      final Result r = next.invoke();
      if (Result.isError(r)) {
        Z7Logger.severe("Z7ClientScheduler","Error executing callback" + r);
      }
      running = false;
    }
    synchronized (pending) {
      if (!pending.isEmpty()) {
        scheduleEntry((ScheduledCallback) pending.get(0));
      }
    }
  }

  protected void cancelScheduled() {
    handler.removeCallbacks(runner);
  }

  private Comparator comparator = new CallbackComparator(this);
  protected Object lock = new Object();
  Runnable runner = new SchedulerRunnable(this);
}
