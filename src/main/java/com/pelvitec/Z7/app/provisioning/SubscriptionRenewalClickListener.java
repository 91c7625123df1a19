/*
 * On any dialog button, opens the subscription renewal screen from the login activity with request
 * code 204, then stops the login's progress indicator.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;
import android.content.Intent;

/** Click Listener added to the subscription renewal dialog. */
class SubscriptionRenewalClickListener implements DialogInterface.OnClickListener {
  final ProvLogin login;

  SubscriptionRenewalClickListener(ProvLogin login) {
    this.login = login;
  }

  @Override
  public void onClick(DialogInterface dialog, int whichButton) {
    Intent i = new Intent(login, ProvSubscriptionRenewal.class);
    login.startActivityForResult(i, 204);
    login.stopProgress();
  }
}
