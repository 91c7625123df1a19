/*
 * Finishes the ProvWelcome passed in whenever a dialog button is clicked, without removing any
 * dialog first.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class WelcomeFinishListener implements DialogInterface.OnClickListener {
  final ProvWelcome welcome;
  WelcomeFinishListener(ProvWelcome welcome) {
    this.welcome = welcome;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    welcome.finish();
  }
}
