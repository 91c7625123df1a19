/*
 * On confirmation, deletes the entry named by the activity's dialogName field, then removes
 * managed dialog 21 so it is built anew next time.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class FileDeleteConfirmListener
    implements DialogInterface.OnClickListener
{
  FileDeleteConfirmListener (FileBrowserActivity activity)
  {
    this.activity = activity;
  }

  
  public void onClick (DialogInterface dialog, int whichButton)
  {
    this.activity.deleteEntry (this.activity.dialogName);

    this.activity.removeDialog (21);
  }

  
  final FileBrowserActivity activity;
}
