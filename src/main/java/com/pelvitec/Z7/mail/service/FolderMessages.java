/*
 * Per-folder download and cancel operations; the download reports through a LifecycleCallback.
 */
package com.pelvitec.Z7.mail.service;

import com.pelvitec.Z7.account2.LifecycleCallback;

public interface FolderMessages {

  void cancelDownload();

  void download(String query, LifecycleCallback cb);

}
