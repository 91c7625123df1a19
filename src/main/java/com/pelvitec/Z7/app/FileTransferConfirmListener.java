/*
 * On confirmation, saves to the activity's dialogPath and dialogName, passing true as saveFile's
 * last argument where the new-file dialog passes false, then removes dialog 21.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class FileTransferConfirmListener
    implements DialogInterface.OnClickListener
{
  FileTransferConfirmListener (FileBrowserActivity activity)
  {
    this.activity = activity;
  }

  
  public void onClick (DialogInterface dialog, int whichButton)
  {
    this.activity.saveFile (this.activity.dialogPath, this.activity.dialogName, true);

    this.activity.removeDialog (21);
  }
  
  
  final FileBrowserActivity activity;
}
