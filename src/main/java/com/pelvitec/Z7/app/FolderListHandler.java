/*
 * Handler bound to the folder list whose handleMessage ignores every message it receives.
 */
package com.pelvitec.Z7.app;

import android.os.Handler;
import android.os.Message;

class FolderListHandler
    extends Handler
{
  FolderListHandler (FolderList folderList)
  {
    this.folderList = folderList;
  }
  
  
  public void handleMessage (Message message)
  {
  }
  
  
  final FolderList folderList;
}
