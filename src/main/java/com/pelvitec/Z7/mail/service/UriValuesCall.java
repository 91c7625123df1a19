/*
 * Updates the email at a Uri with the Z7EmailData gathered in an EmailDataHolder. getData returns
 * the holder's own object, so values put before the call runs are included.
 */
package com.pelvitec.Z7.mail.service;

import android.net.Uri;
import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

class UriValuesCall implements RemoteCallback {
  final Uri uri;
  final EmailDataHolder values;
  final MailServiceImpl owner;

  UriValuesCall(MailServiceImpl owner, Uri uri, EmailDataHolder values) {
    this.owner = owner;
    this.uri = uri;
    this.values = values;
  }

  public void invoke(IZ7Email emailService) throws RemoteException {
    emailService.updateEmail(uri, values.getData());
  }

  @Override public void onResult(Object res) throws RemoteException {
    invoke((IZ7Email) res);
  }
}
