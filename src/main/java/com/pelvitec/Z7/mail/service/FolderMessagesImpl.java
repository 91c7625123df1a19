/*
 * Binds one message ref and one folder number to a dispatcher, and turns each FolderMessages call
 * into a RemoteCallback that reads both values back from this object.
 */
package com.pelvitec.Z7.mail.service;

import com.pelvitec.Z7.account2.ServiceDispatcher;
import com.pelvitec.Z7.account2.LifecycleCallback;

public class FolderMessagesImpl implements FolderMessages {
  final EmailRef message;
  final int folder;
  private final ServiceDispatcher executor;

  FolderMessagesImpl(EmailRef message, int folder, ServiceDispatcher executor) {
    this.message = message;
    this.folder = folder;
    this.executor = executor;
  }


  @Override
  public void cancelDownload() {
    // Uses start with no account id. download, by contrast, goes through checkWithFallback with
    // the message's account id and the caller's callback.
    executor.start(new RefreshFolderCall(this));
  }


  @Override
  public void download(String query, LifecycleCallback cb) {
    executor.checkWithFallback(new SearchFolderCall(this, query),
        cb, message.getAccountId());
  }

}
