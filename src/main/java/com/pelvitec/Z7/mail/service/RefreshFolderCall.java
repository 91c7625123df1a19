/*
 * Backs FolderMessagesImpl.cancelDownload by calling queryFolderCount with the owner's account id,
 * its message id narrowed to int, and the folder number the owner was created for.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

class RefreshFolderCall implements RemoteCallback {
final FolderMessagesImpl owner;

RefreshFolderCall(FolderMessagesImpl owner) {
  this.owner = owner;
}

@Override public void onResult(Object result) throws RemoteException {
  invoke((IZ7Email)result);
}

public void invoke(IZ7Email emailService) throws RemoteException {
  emailService.queryFolderCount(owner.message.getAccountId(), (int)owner.message.getMessageId(), owner.folder);
}
}
