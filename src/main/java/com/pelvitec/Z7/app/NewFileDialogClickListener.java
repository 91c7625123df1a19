/*
 * Handles the new-file prompt's buttons. Cancel only removes dialog 19; any other button saves
 * under the typed name in the browser's current folder and then removes the dialog.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.valrevio.Z7.R;

class NewFileDialogClickListener
    implements View.OnClickListener
{
  NewFileDialogClickListener (FileBrowserActivity activity)
  {
    this.activity = activity;
  }

  
  public void onClick (View v)
  {
    if (v.getId () == R.id.cancel_button)
    {
      this.activity.removeDialog (19);
    }
    else
    {
      EditText new_file_name = (EditText)this.dialog.findViewById (R.id.text_input);
      String filename = new_file_name.getText ().toString ();
      this.activity.saveFile (this.activity.currentFolder.getAbsolutePath (), filename, false);
      this.activity.removeDialog (19);
    }
  }

  
  /**
   * This must be set to the prompt dialog before a click, because the name field is looked up
   * through it.
   */
  Dialog dialog;
  final FileBrowserActivity activity;
}
