/*
 * Sets the read state of a batch of messages in one setEmailsRead call. markRead and markUnread
 * share this class and differ only in the read flag.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

  class MarkMessagesCall implements RemoteCallback {
    final EmailRef[] messages;
    final boolean read;
    final MessageOperationsImpl owner;

    MarkMessagesCall(MessageOperationsImpl owner, EmailRef[] messages, boolean read) {
      this.owner = owner;
      this.messages = messages;
      this.read = read;
    }

    public void invoke(IZ7Email emailService) throws RemoteException {
      // toEmailIds turns a null array into an empty id array.
      emailService.setEmailsRead(owner.toEmailIds(messages), read);
    }
  @Override
  public void onResult(Object result) throws RemoteException {
    invoke((IZ7Email)result);
  }
  }
