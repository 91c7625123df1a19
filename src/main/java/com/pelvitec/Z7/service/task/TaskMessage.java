/*
 * Carries a task's Message to TaskQueue together with the target account. direct chooses the sink
 * route over looping back to the queue, and notify is passed on to MessageSink.deliver.
 */
package com.pelvitec.Z7.service.task;

import android.os.Message;

import com.pelvitec.Z7.service.account.Z7Account;

public class TaskMessage {
  final Message message;
  public final boolean direct;
  public boolean notify;
  public final Z7Account target;

  public TaskMessage(Z7Account service, boolean direct, boolean notify, Message message) {
    this.target = service;
    this.direct = direct;
    this.notify = notify;
    this.message = message;
  }
}
