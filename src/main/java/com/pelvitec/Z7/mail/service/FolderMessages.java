package com.pelvitec.Z7.mail.service;

import com.pelvitec.Z7.mail.LifecycleCallback;

/**
 * Per-folder operations. FolderSession caches one instance per folder number.
 */
public interface FolderMessages {

  void refresh();

  void search(String query, LifecycleCallback cb);

}
