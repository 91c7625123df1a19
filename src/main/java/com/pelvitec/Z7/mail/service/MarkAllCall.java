/*
 * Backs MessageOperations.markAllRead: onResult casts the dispatcher's result to IZ7Email and
 * calls reset on it, passing no data from the owning MessageOperationsImpl.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

  class MarkAllCall implements RemoteCallback {
    final MessageOperationsImpl owner;

    MarkAllCall(MessageOperationsImpl owner) {
      this.owner = owner;
    }

    public void invoke(IZ7Email emailService) throws RemoteException {
      emailService.reset();
    }

    @Override
    public void onResult(Object result) throws RemoteException {
      invoke((IZ7Email)result);
    }
  }
