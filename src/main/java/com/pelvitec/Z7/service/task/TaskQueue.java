/*
 * Moves task messages through several steps on one looper, holding the wake lock during each step
 * whose acquire succeeds. enqueue posts a TaskMessage as what 2. Dispatch hands it to the
 * account's connection or the shared sender, or reposts it here as what 5, and a what 5 message
 * sends the task's own Message on.
 */
package com.pelvitec.Z7.service.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.service.WakeLock;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.connection.MessageSink;

/**
 * TaskQueue implements a serialized queue for SDTask tasks to be executed.
 *
 */
public class TaskQueue implements Handler.Callback{

  private final WakeLock wakeLock;
  private final MessageSink sender;

  private Handler handler;

  public TaskQueue(Looper messagePump, WakeLock wakeLock, MessageSink sender) {
    this.wakeLock = wakeLock;
    this.sender = sender;
    this.handler = new Handler(messagePump, this);
  }

  /**
   * Handles the dispatch, send and deliver steps of a queued task message.
   */
  @Override
  public boolean handleMessage(Message msg) {
    // release is called in the finally block only when acquire returned true at the start, even if
    // handling throws.
    boolean result = true;
    boolean toUnlock = false;
    try {
      if (wakeLock != null){
        toUnlock = wakeLock.acquire();
      }
      Z7Logger.finest("TaskQueue", "handleMessage " + msg.what);
      final TaskMessage tmsg = (TaskMessage)msg.obj;
      if (tmsg == null) {
        Z7Logger.warning("TaskQueue", "handleMessage: task missing with id " + msg.arg1);
        result = false;
      } else {
        switch (msg.what) {
          case 2: // dispatch
            dispatch(tmsg);
            break;
          case 3: // send through the sender
            sendViaSender(tmsg);
            break;
          case 5: // deliver the task's own message
            deliver(tmsg);
            break;
          // Returning false lets the Handler fall back to its own handleMessage for an unknown
          // what.
          default:
            Z7Logger.info("TaskQueue", "handleMessage.done.");
            result = false;
            break;
        }
      }
    }
    finally {
      if (wakeLock != null) {
        if (toUnlock){
          wakeLock.release();
        }
      }
    }
   return result;
  }

  public void enqueue(TaskMessage msg, long delay) {
    final Handler handler = this.handler;
    final Message hmsg = Message.obtain(handler, 2, msg);
    // TaskManager always passes 0, so its messages are sent at once. A positive delay defers the
    // dispatch step.
    if (delay == 0) {
      hmsg.sendToTarget();
    } else {
      handler.sendMessageDelayed(hmsg, delay);
    }
  }

  private void dispatch(TaskMessage tmsg) {
      // A direct message with an account goes to that account's connection as what 3. A direct
      // message without an account goes to the shared sender. Any other message comes back here as
      // what 5 to be delivered.
      if (tmsg.direct) {
        if (tmsg.target != null) {
          sendToService(tmsg);
        } else {
          sendViaSender(tmsg);
        }
      } else {
        final Message msg = createMessage(tmsg);
        msg.sendToTarget();
      }
  }

  private void sendToService(TaskMessage tmsg) {
    final Handler h = handler;
    final MessageSink sink = tmsg.target.getConnection();
    // The message is targeted at this queue as what 3, so if the sink sends it to its target,
    // handleMessage forwards it through the shared sender.
    final Message msg = Message.obtain(h, 3, tmsg);
    sink.deliver(msg, tmsg.notify);
  }

  private void sendViaSender(TaskMessage tmsg) {
    final MessageSink sink = sender;
    final Message msg = createMessage(tmsg);
    sink.deliver(msg, tmsg.notify);
  }

  private Message createMessage(TaskMessage tmsg) {
    final Handler h = handler;
    return Message.obtain(h, 5, tmsg);
  }

  private void deliver(TaskMessage tmsg) {
      // For messages from TaskManager.submitTask, this carries the task id as what and targets the
      // manager's handler, which then dispatches the task.
      final Message msg = tmsg.message;
      msg.sendToTarget();
  }

}
