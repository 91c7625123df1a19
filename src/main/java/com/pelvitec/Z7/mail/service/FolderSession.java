/*
 * Drives one message through the dispatcher: each action wraps itself in a call object that reads
 * the session's ref, and MoveFolderCall replaces that ref, so later calls see the new folder.
 * syncHandle holds the handle SearchCall gets from insertRecord; isBusy reports it, cancelRequests
 * sends it through StopSyncCall, and clearSync resets it to -1. FolderMessages objects are cached
 * per folder number in pages.
 */
package com.pelvitec.Z7.mail.service;

import com.pelvitec.Z7.account2.ServiceDispatcher;
import com.pelvitec.Z7.account2.LifecycleCallback;

import java.util.HashMap;
import java.util.Map;

class FolderSession implements MessageController {
  /**
   * Not final, because MoveFolderCall replaces it after a successful move.
   */
  EmailRef ref;
  private final ServiceDispatcher executor;

  int syncHandle = -1;
  private Map pages = new HashMap();

  FolderSession(EmailRef message, ServiceDispatcher executor) {
    this.ref = message;
    this.executor = executor;
  }

  @Override public long getMessageId() {
    return ref.getMessageId();
  }

  @Override public int getFolderId() {
    return ref.getFolderId();
  }


  @Override
  public FolderMessages getAttachment(int folder) {
    FolderMessages subject;
    // Keeps one instance per folder, so repeated calls with the same number return the same
    // object; the int key is autoboxed for the raw map.
    if (pages.containsKey(folder)) {
      subject = (FolderMessages) pages.get(folder);
    } else {
      subject = new FolderMessagesImpl(ref, folder, executor);
      pages.put(folder, subject);
    }
    return subject;
  }


  @Override
  public boolean isBusy() {
    return syncHandle != -1;
  }


  @Override
  public void clearSync() {
    syncHandle = -1;
  }


  @Override
  public void loadBody(String keyword, LifecycleCallback cb) {
    // syncHandle is set only when SearchCall runs, not by this method itself.
    executor.checkWithFallback(new SearchCall(this, keyword),
        cb, ref.getAccountId());
  }


  @Override
  public void cancelRequests() {
    // Nothing is sent while no handle is held, so StopSyncCall never receives -1 from this path.
    if (isBusy()) {
      executor.checkThenRun(new StopSyncCall(this), ref.getAccountId());
    }
  }


  @Override
  public void moveToFolder(int folder) {
    executor.checkThenRun(new MoveFolderCall(this, folder),
        ref.getAccountId());
  }


  @Override
  public void markRead() {
    setFlag(true);
  }


  @Override
  public void markUnread() {
    setFlag(false);
  }

  /**
   * Shared by markRead and markUnread; it uses start and passes no account id.
   */
  private void setFlag(boolean state) {
    executor.start(new SetFlagCall(this, state));
  }


  @Override
  public void delete() {
    executor.checkThenRun(new FlagCall(this), ref.getAccountId());
  }


  @Override
  public void setSyncMode(int mode) {
    executor.checkThenRun(new FolderCountCall(this, mode),
        ref.getAccountId());
  }


  @Override
  public void setProperty(String ref, String replacement) {
    // The parameter ref shadows the field and is passed to FolderRenameCall as a string.
    executor.start(new FolderRenameCall(this, ref, replacement));
  }
}
