/*
 * Presents a yes/no dialog behind the task queue interface. enqueue asks with the resume-required
 * message and enqueueFirst with the roaming warning, and each answer or cancellation goes to the
 * supplied callback through the button and cancel listeners. The dialog field is shared with those
 * listeners: the button listener answers only while the field holds a dialog, then dismisses and
 * clears it.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.TaskQueue;

/**
 * Asks the user a yes/no question in a dialog and reports the answer to a callback.
 */
public class ConfirmationDialogPresenter
    implements TaskQueue 
{
  public ConfirmationDialogPresenter (Context context)
  {
    this.context = context;
  }
  
  
  public void enqueue (Callback callback)
  {
    showDialog (callback, R.string.settings_resume_required);
  }

  
  public void enqueueFirst (Callback callback)
  {
    showDialog (callback, R.string.settings_roaming_warning);
  }

  
  private void showDialog (Callback callback, int message)
  {
    // Asking a new question first dismisses any dialog still open, which leaves that earlier
    // callback without an answer.
    if (dialog != null)
    {
      dialog.dismiss ();
    }
    
    dialog = new AlertDialog.Builder (context)
        .setMessage (message)
        .setPositiveButton (R.string.button_yes, createButtonListener (callback, true))
        .setNegativeButton (R.string.button_no, createButtonListener (callback, false))
        .setOnCancelListener (createCancelListener (callback))
        .create ();
    
    dialog.show ();
  }
  
  
  private DialogInterface.OnClickListener createButtonListener (Callback callback, boolean which)
  {
    return new ConfirmClickListener (this, callback, which);
  }
  
  
  private DialogInterface.OnCancelListener createCancelListener (Callback callback)
  {
    return new ConfirmCancelListener (this, callback);
  }

  
  AlertDialog dialog;
  private final Context context;
}
