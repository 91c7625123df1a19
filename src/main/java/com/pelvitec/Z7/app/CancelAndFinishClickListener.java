/*
 * Click listener that cancels its dialog and then finishes the folder list activity, so one tap
 * both closes the dialog and leaves the screen.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.view.View;

class CancelAndFinishClickListener
    implements View.OnClickListener
{
  CancelAndFinishClickListener (FolderList folderList, Dialog dialog)
  {
    this.folderList = folderList;
    this.dialog = dialog;
  }
  
  
  public void onClick (View v)
  {
    this.dialog.cancel ();
    this.folderList.finish ();
  }
  
  
  final FolderList folderList;
  final Dialog dialog;
}
