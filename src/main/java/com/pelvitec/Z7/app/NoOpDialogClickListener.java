/*
 * Dialog button handler that does nothing, for buttons where the dialog's own dismissal is enough.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class NoOpDialogClickListener
    implements DialogInterface.OnClickListener
{
  NoOpDialogClickListener (FolderList folderList)
  {
    this.folderList = folderList;
  }
  
  
  public void onClick (DialogInterface dialog, int which)
  {
    // Intentionally left blank
  }
  
  
  final FolderList folderList;
}
