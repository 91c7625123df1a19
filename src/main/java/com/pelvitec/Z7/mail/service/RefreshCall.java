/*
 * Backs MessageOperations.refresh by calling flush on the IZ7Email service once the dispatcher
 * delivers it to onResult; it carries no data besides its owner.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

  class RefreshCall implements RemoteCallback {
    final MessageOperationsImpl owner;

    RefreshCall(MessageOperationsImpl owner) {
      this.owner = owner;
    }

    public void invoke(IZ7Email emailService) throws RemoteException {
      emailService.flush();
    }

    @Override
    public void onResult(Object result) throws RemoteException {
      invoke((IZ7Email)result);
    }
  }
