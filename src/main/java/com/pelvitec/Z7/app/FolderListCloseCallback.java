/*
 * Lifecycle listener that finishes the folder list activity on both onStart and onStop, so either
 * callback closes the screen.
 */
package com.pelvitec.Z7.app;

import com.pelvitec.Z7.account2.BaseLifecycleListener;

class FolderListCloseCallback
    extends BaseLifecycleListener
{
  FolderListCloseCallback (FolderList folderList)
  {
    this.folderList = folderList;
  }

  
  public void onStart ()
  {
    this.folderList.finish ();
  }

  
  public void onStop ()
  {
    this.folderList.finish ();
  }

  
  final FolderList folderList;
}
