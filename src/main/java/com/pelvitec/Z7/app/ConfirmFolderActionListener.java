/*
 * Applies a confirmed folder action. Only the dialog's positive button toggles the sync state of
 * the given folder item and its checkbox; any other button leaves both unchanged.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;
import android.widget.CheckBox;

class ConfirmFolderActionListener
    implements DialogInterface.OnClickListener
{
  ConfirmFolderActionListener (FolderList folderList, FolderItem item, CheckBox checkbox)
  {
    this.folderList = folderList;
    this.item = item;
    this.checkBox = checkbox;
  }
  
  
  public void onClick (DialogInterface dialog, int which)
  {
    if (which == DialogInterface.BUTTON_POSITIVE)
    {
      this.folderList.toggleSyncState (this.item, this.checkBox);
    }
  }

  
  final FolderList folderList;
  final FolderItem item;
  final CheckBox checkBox;
}
