/*
 * UI-thread task, posted from the update callback's onStart, that shows the folder list's update
 * progress.
 */
package com.pelvitec.Z7.app;

class FolderListFailureRunnable
    implements Runnable
{
  FolderListFailureRunnable (FolderUpdateCallback owner)
  {
    this.owner = owner;
  }

  
  public void run ()
  {
    this.owner.owner.folderList.showUpdateProgress ();
  }

  
  final FolderUpdateCallback owner;
}
