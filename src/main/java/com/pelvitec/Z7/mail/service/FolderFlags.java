/*
 * Holds three integer states (read, folder, sync) and answers the same three questions about each
 * one through shared private tests.
 */
package com.pelvitec.Z7.mail.service;

public class FolderFlags {
  private final int readState;
  private final int folderState;
  private final int syncState;

  FolderFlags(int readState, int folderState, int syncState) {
    this.readState = readState;
    this.folderState = folderState;
    this.syncState = syncState;
  }

  /**
   * -1 means unset; any other value, including 0, counts as set.
   */
  private static boolean isSet(int state) {
    return state != -1;
  }

  private static boolean isOn(int state) {
    return state == 1;
  }

  private static boolean isPending(int state) {
    // Both 2 and 3 count as pending, while only 1 counts as on, so a state is never both on and
    // pending.
    return state == 3 || state == 2;
  }

  public boolean isReadSet() {
    return isSet(readState);
  }

  public boolean isReadOn() {
    return isOn(readState);
  }

  public boolean isReadPending() {
    return isPending(readState);
  }

  public boolean isFolderSet() {
    return isSet(folderState);
  }

  public boolean isFolderOn() {
    return isOn(folderState);
  }

  public boolean isFolderPending() {
    return isPending(folderState);
  }

  public boolean isSyncSet() {
    return isSet(syncState);
  }

  public boolean isSyncOn() {
    return isOn(syncState);
  }

  public boolean isSyncPending() {
    return isPending(syncState);
  }

}
