/*
 * Runs FolderSession.delete on the service by calling updateTimestamp with the session's account,
 * folder and message ids and the fixed value 0x100.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

class FlagCall implements RemoteCallback {
final FolderSession owner;

FlagCall(FolderSession owner) {
  this.owner = owner;
}

@Override public void onResult(Object result) throws RemoteException {
  invoke((IZ7Email)result);
}

public void invoke(IZ7Email emailService) throws RemoteException {
  // owner.ref is read when the call runs, so a MoveFolderCall that ran earlier changes the folder
  // id sent here.
  emailService.updateTimestamp(owner.ref.getAccountId(), 0x100,
      owner.ref.getFolderId(), owner.ref.getMessageId());
}
}
