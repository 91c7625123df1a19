/*
 * When the dialog is cancelled, removes dialog 17 from the welcome activity's managed dialogs and
 * then finishes that activity.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class WelcomeCancelListener implements DialogInterface.OnCancelListener {

  
  final ProvWelcome welcome;
  WelcomeCancelListener(ProvWelcome welcome) {
    this.welcome = welcome;
  }
  
  @Override
  public void onCancel(DialogInterface dialog) {
    welcome.removeDialog(17);
    welcome.finish();
  }
}
