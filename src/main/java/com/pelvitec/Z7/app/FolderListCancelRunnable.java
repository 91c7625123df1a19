/*
 * UI-thread task that re-enables the update folders button when a folder update stops.
 */
package com.pelvitec.Z7.app;

class FolderListCancelRunnable
    implements Runnable
{
  FolderListCancelRunnable (FolderUpdateCallback owner)
  {
    this.owner = owner;
  }
  
  
  public void run ()
  {
    this.owner.owner.button.setEnabled (true);
  }
  
  
  final FolderUpdateCallback owner;
}
