/*
 * Handles any button of the error dialog by logging the click and dismissing the dialog the click
 * came from.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

import com.pelvitec.Z7.shared.Z7Logger;

class ErrorDialogClickListener
    implements DialogInterface.OnClickListener
{
  ErrorDialogClickListener (ErrorActivity activity)
  {
    this.activity = activity;
  }

  
  public void onClick (DialogInterface dialog, int which)
  {
    Z7Logger.info ("ErrorActivity", "onClick: finishing error activity");
    dialog.dismiss ();
  }

  
  final ErrorActivity activity;
}
