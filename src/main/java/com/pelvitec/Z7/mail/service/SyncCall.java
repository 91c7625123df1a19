/*
 * Backs MessageOperations.sync by calling sync on the IZ7Email service once the dispatcher passes
 * it to onResult; no per-message data is involved.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

  class SyncCall implements RemoteCallback {
    final MessageOperationsImpl owner;

    SyncCall(MessageOperationsImpl owner) {
      this.owner = owner;
    }

    public void invoke(IZ7Email emailService) throws RemoteException {
      emailService.sync();
    }

  @Override
  public void onResult(Object result) throws RemoteException {
    invoke((IZ7Email)result);
  }
  }
