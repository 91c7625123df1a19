/*
 * Deletes a batch of messages through the IZ7Email service. The dispatcher hands the service
 * object to onResult, which casts it and passes the refs, converted to ids by the owner, to
 * deleteEmails.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

  class DeleteCall implements RemoteCallback {
    final EmailRef[] messages;
    final MessageOperationsImpl owner;

    DeleteCall(MessageOperationsImpl owner, EmailRef[] messages) {
      this.owner = owner;
      this.messages = messages;
    }

    public void invoke(IZ7Email emailService) throws RemoteException {
      emailService.deleteEmails(owner.toEmailIds(messages));
    }

    @Override
    public void onResult(Object result) throws RemoteException {
      invoke((IZ7Email)result);
    }
  }
