/*
 * Task run when a folder update times out: it logs the timeout and hides the folder list's update
 * progress.
 */
package com.pelvitec.Z7.app;

import com.pelvitec.Z7.shared.Z7Logger;

class FolderUpdateTimeoutTask
    implements Runnable
{
  FolderUpdateTimeoutTask (FolderList folderList)
  {
    this.folderList = folderList;
  }

  
  public void run ()
  {
    Z7Logger.fine (TAG, "update folders operation timeout occured");
    this.folderList.hideUpdateProgress ();
  }

  
  final FolderList folderList;

  private static final String TAG = "FolderList";
}
