/*
 * When the application is connected, starts a folder update for the folder list's account;
 * otherwise it shows a connection failure alert.
 */
package com.pelvitec.Z7.app;

import android.view.View;
import android.widget.Button;

import com.valrevio.Z7.R;

class UpdateFoldersClickListener
    implements View.OnClickListener
{
  UpdateFoldersClickListener (FolderList folderList, Button button)
  {
    this.button = button;
    this.folderList = folderList;
  }

  
  public void onClick (View v)
  {
    ClientApplication application = (ClientApplication)this.folderList.getApplication ();
    if (!application.isConnected ()) 
    {
      // Not connected
      AppUtility.simpleAlertDialog (
          this.folderList, 
          this.folderList.getText (R.string.general_error_text).toString (),
          this.folderList.getText (R.string.connection_failure).toString (),
          null).show ();
    }
    else
    {
      // The button stays disabled until the update callback re-enables it on stop or after a
      // result, which prevents a second update from starting meanwhile.
      button.setEnabled (false);
      this.folderList.accountManager.getEngine (this.folderList.accountId).updateFolders (new FolderUpdateCallback (this));
    }
  }

  
  final Button button;
  final FolderList folderList;
}
