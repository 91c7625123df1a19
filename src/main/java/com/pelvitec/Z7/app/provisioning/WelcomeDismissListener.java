/*
 * Every button click, whatever its which value, first removes dialog 17 from the activity's
 * managed dialogs, then finishes the ProvWelcome held since construction.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

/**
 * Removes dialog 17 and finishes the welcome activity.
 */
class WelcomeDismissListener implements android.content.DialogInterface.OnClickListener {
  final ProvWelcome welcome;
  WelcomeDismissListener(ProvWelcome welcome) { this.welcome = welcome; } 
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    welcome.removeDialog(17);
    welcome.finish();
  }
}
