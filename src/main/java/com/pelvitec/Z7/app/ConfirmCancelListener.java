/*
 * Reports a cancelled confirmation dialog, such as one closed with the back key, to the callback
 * as a negative answer (false).
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

import com.pelvitec.Z7.account2.Callback;

class ConfirmCancelListener
    implements DialogInterface.OnCancelListener
{
  ConfirmCancelListener (ConfirmationDialogPresenter owner, Callback callback)
  {
    this.callback = callback;
    this.owner = owner;
  }

  
  public void onCancel (DialogInterface dialog)
  {
    this.callback.onResult (false);
  }

  
  final Callback callback;
  final ConfirmationDialogPresenter owner;
}
