/*
 * Maps each MessageActions method to a fixed mode number and runs a MessageActionCall through
 * checkThenRun with the message's account id.
 */
package com.pelvitec.Z7.mail.service;

import com.pelvitec.Z7.account2.ServiceDispatcher;

public class MessageActionsImpl implements MessageActions {
  final EmailRef message;
  private final ServiceDispatcher executor;

  MessageActionsImpl(EmailRef message, ServiceDispatcher executor) {
    this.message = message;
    this.executor = executor;
  }

  private void dispatch(int mode) {
    // The modes are markRead 3, markUnread 4, flag 5 and unflag 6; all pass to updateFolder
    // unchanged.
    executor.checkThenRun(new MessageActionCall(this, mode), message.getAccountId());
  }

  @Override
  public void markRead() {
    dispatch(3);
  }

  @Override
  public void markUnread() {
    dispatch(4);
  }

  @Override
  public void flag() {
    dispatch(5);
  }

  @Override
  public void unflag() {
    dispatch(6);
  }


}
