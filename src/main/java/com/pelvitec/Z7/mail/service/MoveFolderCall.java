/*
 * Moves the session's message to another folder with setMessageFlags, then replaces owner.ref with
 * a ref in the new folder so that later session calls target it.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

class MoveFolderCall implements RemoteCallback {
  final int folder;
  final FolderSession owner;

  MoveFolderCall(FolderSession owner, int folder) {
    this.owner = owner;
    this.folder = folder;
  }

  @Override public void onResult(Object result) throws RemoteException {
    invoke((IZ7Email)result);
  }

  public void invoke(IZ7Email emailService) throws RemoteException {
    emailService.setMessageFlags(owner.ref.getAccountId(), owner.ref.getFolderId(),
        (int) owner.ref.getMessageId(), folder);
    // Reached only if setMessageFlags returns normally; on a RemoteException the ref keeps the old
    // folder.
    owner.ref = new EmailRef(owner.ref.getMessageId(), folder,
        owner.ref.getAccountId());
  }
}
