/*
 * Receives the lifecycle of a folder update started by the update button and forwards each event
 * to the folder list's UI thread. onStart shows progress, onStop re-enables the button, and
 * onResult applies the Boolean change flag.
 */
package com.pelvitec.Z7.app;

import com.pelvitec.Z7.account2.LifecycleCallback;
import com.pelvitec.Z7.shared.Z7Logger;

class FolderUpdateCallback
    implements LifecycleCallback
{
  FolderUpdateCallback (UpdateFoldersClickListener owner)
  {
    this.owner = owner;
  }

  
  public void onResult (Object obj)
  {
    handleResult ((Boolean)obj);
  }

  
  public void handleResult (Boolean result)
  {
    Z7Logger.fine ("FolderList", "Update folders complete");
    this.owner.folderList.runOnUiThread (new FolderListResultRunnable (this, result));
  }

  
  public void onStart ()
  {
    this.owner.folderList.runOnUiThread (new FolderListFailureRunnable (this));
  }

  
  public void onStop ()
  {
    this.owner.folderList.runOnUiThread (new FolderListCancelRunnable (this));
  }

  
  final UpdateFoldersClickListener owner;
}
