/*
 * Sets the read state of the session's message through setReadState. It uses the ref current when
 * the call runs, so a move that ran earlier is reflected in the folder id.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

class SetFlagCall implements RemoteCallback {

  final boolean state;
  final FolderSession owner;

  SetFlagCall(FolderSession owner, boolean state) {
    this.owner = owner;
    this.state = state;
  }

  @Override public void onResult(Object result) throws RemoteException {
    invoke((IZ7Email)result);
  }

  public void invoke(IZ7Email emailService) throws RemoteException {
    emailService.setReadState(owner.ref.getAccountId(), owner.ref.getFolderId(),
        owner.ref.getMessageId(), state);
  }
}
