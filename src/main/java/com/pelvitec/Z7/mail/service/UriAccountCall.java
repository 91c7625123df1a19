/*
 * Saves an attachment to a Uri. The AttachmentInfoBuilder is stored unbuilt, and build is called
 * only when the service arrives, so the builder's state at run time is what gets sent.
 */
package com.pelvitec.Z7.mail.service;

import android.net.Uri;
import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.account2.RemoteCallback;

class UriAccountCall implements RemoteCallback {
    final Uri uri;
    final AttachmentInfoBuilder source;
    final MailServiceImpl owner;

    UriAccountCall(MailServiceImpl owner, Uri uri, AttachmentInfoBuilder source) {
      this.owner = owner;
      this.uri = uri;
      this.source = source;
    }

    public void invoke(IZ7Email emailService) throws RemoteException {
      emailService.saveAttachment(uri, source.build());
    }

  @Override public void onResult(Object res) throws RemoteException {
    invoke((IZ7Email) res);
  }
}
