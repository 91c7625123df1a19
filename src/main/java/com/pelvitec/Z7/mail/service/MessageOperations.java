/*
 * Account-wide mail operations on batches of EmailRef. Only sendByName takes a LifecycleCallback;
 * the others return without reporting a result.
 */
package com.pelvitec.Z7.mail.service;

import com.pelvitec.Z7.account2.LifecycleCallback;

public interface MessageOperations {

  void markAllRead();

  void moveTo(long folderId);

  void sendByName(String name, boolean del, LifecycleCallback cb);

  void deleteMessages(EmailRef... messages);

  void refresh();

  void markRead(EmailRef... messages);

  void sync();

  void markUnread(EmailRef... messages);
}
