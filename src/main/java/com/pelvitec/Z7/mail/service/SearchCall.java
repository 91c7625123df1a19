package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

class SearchCall implements RemoteCallback {
  final String query;
  final FolderSession owner;

  SearchCall(FolderSession owner, String query) {
    this.owner = owner;
    this.query = query;
  }

  @Override public void onResult(Object result) throws RemoteException {
    invoke((IZ7Email)result);
  }

  public void invoke(IZ7Email emailService) throws RemoteException {
    // Stores the returned handle, which makes isBusy true unless the handle is -1. 0x8000 and
    // true are fixed arguments.
    owner.syncHandle = emailService.insertRecord(owner.ref.getAccountId(),
        owner.ref.getMessageId(), 0x8000, true, query);
  }
}
