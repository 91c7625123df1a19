/*
 * Handles a yes or no button of the presenter's confirmation dialog by reporting the answer fixed
 * at construction to the callback.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

import com.pelvitec.Z7.account2.Callback;

class ConfirmClickListener
    implements DialogInterface.OnClickListener
{
  ConfirmClickListener (ConfirmationDialogPresenter owner, Callback callback, boolean which)
  {
    this.callback = callback;
    this.owner = owner;
    this.accept = which;
  }
  
  
  public void onClick (DialogInterface dialog, int which)
  {
    // The presenter's dialog field is cleared after an answer, so any later click while it is null
    // reports nothing more.
    if (this.owner.dialog != null) 
    {
      this.callback.onResult (this.accept);
      
      this.owner.dialog.dismiss ();
      this.owner.dialog = null;
    }
  }

  
  final Callback callback;
  final ConfirmationDialogPresenter owner;
  final boolean accept;
}
