/*
 * Backs MessageOperations.moveTo: the long value it was given is the only argument passed to
 * deleteMessage once the dispatcher returns the IZ7Email service.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

class MoveToCall implements RemoteCallback {
  final long folder;
  final MessageOperationsImpl owner;

  MoveToCall(MessageOperationsImpl owner, long folder) {
    this.owner = owner;
    this.folder = folder;
  }

  public void invoke(IZ7Email emailService) throws RemoteException {
    emailService.deleteMessage(folder);
  }

@Override
public void onResult(Object result) throws RemoteException {
  invoke((IZ7Email)result);
}
}
