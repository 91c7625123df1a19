/*
 * Sends one action code for the owner's message to updateFolder. MessageActionsImpl picks the code
 * and this class passes it through unchanged.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

class MessageActionCall implements RemoteCallback {
  final int mode;
  final MessageActionsImpl owner;

  MessageActionCall(MessageActionsImpl owner, int mode) {
    this.owner = owner;
    this.mode = mode;
  }

  @Override public void onResult(Object result) throws RemoteException {
    invoke((IZ7Email)result);
  }

  public void invoke(IZ7Email emailService) throws RemoteException {
    // Reads owner.message when the call runs and passes the account, folder and message ids, with
    // mode last.
    emailService.updateFolder(owner.message.getAccountId(), owner.message.getFolderId(), owner.message.getMessageId(),
        mode);
  }
}
