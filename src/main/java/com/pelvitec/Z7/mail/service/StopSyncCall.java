/*
 * Sends the session's syncHandle with its account and message ids to moveMessage. FolderSession
 * queues this call only while isBusy, and it leaves syncHandle unchanged; only clearSync resets
 * it.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

class StopSyncCall implements RemoteCallback {
final FolderSession owner;

StopSyncCall(FolderSession owner) {
  this.owner = owner;
}

@Override public void onResult(Object result) throws RemoteException {
  invoke((IZ7Email)result);
}

public void invoke(IZ7Email emailService) throws RemoteException {
  emailService.moveMessage(owner.ref.getAccountId(),
      owner.ref.getMessageId(), owner.syncHandle);
}
}
