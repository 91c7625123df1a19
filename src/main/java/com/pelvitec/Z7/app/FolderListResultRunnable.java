/*
 * Applies the result of a folder update on the UI thread. It reloads the list only when the update
 * reported changes, and in both cases hides the progress and re-enables the update button.
 */
package com.pelvitec.Z7.app;

import com.pelvitec.Z7.shared.Z7Logger;

class FolderListResultRunnable
    implements Runnable
{
  FolderListResultRunnable (FolderUpdateCallback owner, Boolean result)
  {
    this.owner = owner;
    this.changed = result;
  }
  
  
  public void run ()
  {
    if (this.changed) 
    {
      Z7Logger.fine ("FolderList", "Folders have been changed. Refreshing the list");
      this.owner.owner.folderList.loadFolders ();
    }
    else
    {
      Z7Logger.fine ("FolderList", "No changes found in the folder list");
    }

    this.owner.owner.folderList.hideUpdateProgress ();
    this.owner.owner.button.setEnabled (true);
  }
  

  final FolderUpdateCallback owner;
  final Boolean changed;
}
