/*
 * Carries a name and a boolean for sendByName, and picks one of two service calls once the
 * dispatcher returns the IZ7Email service.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

  class MarkByNameCall implements RemoteCallback {
    final boolean del;
    final String name;
    final MessageOperationsImpl owner;

    MarkByNameCall(MessageOperationsImpl owner, boolean del, String name) {
      this.owner = owner;
      this.del = del;
      this.name = name;
    }

    public void invoke(IZ7Email emailService) throws RemoteException {
      // true sends the name to setDefaultName; false sends it to removeItem.
      if (del) {
        emailService.setDefaultName(name);
      } else {
        emailService.removeItem(name);
      }
    }

    @Override public void onResult(Object res) throws RemoteException {
      invoke((IZ7Email) res);
    }
  }
