/*
 * Handles the new-folder prompt's buttons. Cancel removes dialog 20; any other button tries to
 * create the typed folder, with surrounding spaces trimmed, inside the browser's current folder.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;

class NewFolderClickListener
    implements View.OnClickListener
{
  NewFolderClickListener (FileBrowserActivity activity)
  {
    this.activity = activity;
  }

  
  public void onClick (View v)
  {
    if (v.getId () == R.id.cancel_button)
    {
      this.activity.removeDialog (20);
    }
    else
    {
      EditText new_folder_name = (EditText)this.dialog.findViewById (R.id.text_input);
      String folderName = new_folder_name.getText ().toString ().trim ();

      Z7Logger.fine (TAG, "Creating folder '" + folderName + "' to " + this.activity.currentFolder.getAbsolutePath ());

      File newFolder = new File (this.activity.currentFolder.getAbsoluteFile () + File.separator + folderName);
      // An existing name shows a toast and keeps the dialog open so the name can be changed. A
      // failed mkdirs does the same with a different message.
      if (newFolder.exists ()) 
      {      
        CharSequence text = this.activity.getText (R.string.new_folder_already_exists);
        Toast t = Toast.makeText (this.activity, text, 3);
        t.show ();
      }
      else if (newFolder.mkdirs ())
      {
        // Refresh the current folder
        this.activity.changeFolder (this.activity.currentFolder);
        // The dialog is removed only after the folder was created and the listing refreshed.
        this.activity.removeDialog (20);
      }
      else
      {
        CharSequence text = this.activity.getText (R.string.new_folder_creation_failed);
        Toast t = Toast.makeText (this.activity, text, 3);
        t.show ();
      }
    }
  }

  
  /**
   * This must be set to the prompt dialog before any click, because the name field is read through
   * it.
   */
  Dialog dialog;
  final FileBrowserActivity activity;
  
  private static final String TAG = "FileBrowserActivity";
}
