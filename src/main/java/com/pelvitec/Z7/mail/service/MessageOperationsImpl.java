/*
 * Turns account-wide operations into call objects and uses three dispatcher entry points: start
 * for most calls, checkThenRun for deletes and checkWithFallback for sendByName, the last two with
 * account id 0. Call objects that carry message arrays call back into toEmailIds when they run.
 */
package com.pelvitec.Z7.mail.service;

import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.account2.ServiceDispatcher;
import com.pelvitec.Z7.account2.LifecycleCallback;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Wraps each operation in a RemoteCallback and hands it to the ServiceDispatcher executor.
 */
public class MessageOperationsImpl implements MessageOperations {
  private final ServiceDispatcher executor;

  public MessageOperationsImpl(ServiceDispatcher executor) {
    this.executor = executor;
  }

  private void dispatchMarks(EmailRef[] messages, boolean read) {
    executor.start(new MarkMessagesCall(this, messages, read));
  }


  @Override
  public void markAllRead() {
    executor.start(new MarkAllCall(this));
  }


  @Override
  public void moveTo(long folder) {
    executor.start(new MoveToCall(this, folder));
  }


  @Override
  public void sendByName(String name, boolean del, LifecycleCallback cb) {
    // Passes account id 0, whereas FolderSession calls pass their ref's account id.
    executor.checkWithFallback(new MarkByNameCall(this, del, name), cb, 0);
  }


  @Override
  public void deleteMessages(EmailRef... messages) {
    Z7Logger.info("GlobalPIMServiceImpl", "Delete requested for " + messages.length + " messages");
    // The count is logged before the call is queued; a null array fails at messages.length before
    // anything is dispatched.
    executor.checkThenRun(new DeleteCall(this, messages), 0);
  }


  @Override
  public void refresh() {
    executor.start(new RefreshCall(this));
  }


  @Override
  public void markRead(EmailRef... messages) {
    dispatchMarks(messages, true);
  }


  @Override
  public void sync() {
    executor.start(new SyncCall(this));
  }


  @Override
  public void markUnread(EmailRef... messages) {
    dispatchMarks(messages, false);
  }

  /**
   * Converts refs in order, so two refs give two ids at indexes 0 and 1. A null array gives an
   * empty array, while a null element throws when toEmailId is called on it.
   */
  Z7EmailId[] toEmailIds(EmailRef[] messages) {
    Z7EmailId[] ids;
    if (messages == null) {
      ids = new Z7EmailId[0];
    } else {
      ids = new Z7EmailId[messages.length];
      for (int i = 0; i < messages.length; i++) ids[i] = messages[i].toEmailId();
    }
    return ids;
  }

}
