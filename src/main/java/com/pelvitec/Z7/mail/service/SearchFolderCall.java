/*
 * Backs FolderMessagesImpl.download by sending the query to updateField together with the owner's
 * account id, its message id cast to int and its folder number. The caller's LifecycleCallback
 * goes to the dispatcher, not to this class.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

class SearchFolderCall implements RemoteCallback {
  final String query;
  final FolderMessagesImpl owner;

  SearchFolderCall(FolderMessagesImpl owner, String query) {
    this.owner = owner;
    this.query = query;
  }

  @Override public void onResult(Object result) throws RemoteException {
    invoke((IZ7Email)result);
  }

  public void invoke(IZ7Email emailService) throws RemoteException {
    emailService.updateField(owner.message.getAccountId(), (int)owner.message.getMessageId(), owner.folder, query);
  }
}
