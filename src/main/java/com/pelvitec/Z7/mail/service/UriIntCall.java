/*
 * Sends a Uri and an integer to setUriState once the dispatcher hands over the IZ7Email service;
 * the value passes through unchanged, and the stored owner plays no part in the call.
 */
package com.pelvitec.Z7.mail.service;

import android.net.Uri;
import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

class UriIntCall implements RemoteCallback {
    final Uri uri;
    final int value;
    final MailServiceImpl owner;

    UriIntCall(MailServiceImpl owner, Uri uri, int value) {
      this.owner = owner;
      this.uri = uri;
      this.value = value;
    }

    public void invoke(IZ7Email emailService) throws RemoteException {
      emailService.setUriState(uri, value);
    }
  @Override public void onResult(Object res) throws RemoteException {
    invoke((IZ7Email) res);
  }
}
