/*
 * Runs when a dialog button is clicked. It records tnc_accepted in the UI preferences, removes
 * dialog 34, logs the agreement, then advances the welcome flow.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

class TncAcceptListener implements android.content.DialogInterface.OnClickListener {
  final ProvWelcome welcome;
  TncAcceptListener(ProvWelcome welcome) {
    this.welcome = welcome;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    
    // commit writes synchronously, so the flag is stored before the flow moves on.
    PreferencesProvider.forUi(welcome).edit().putBoolean("tnc_accepted", true).commit();
    welcome.removeDialog(34);
    Z7Logger.info("ProvWelcome",
        welcome.formatSimInfo("TNC: User has agreed to the TNC."));
    // The flow leaves the welcome screen when no further welcome page is enabled.
    if (!welcome.moveToPage(false)) {
      welcome.goToNextScreen();
    }
  }
}
