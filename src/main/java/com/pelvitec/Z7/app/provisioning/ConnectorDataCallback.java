/*
 * Lifecycle listener for a ProvLogin screen. A result is cast to Validatable and, if valid, stored
 * as the login's account info; progress then starts with a cancel task. A stop only re-enables
 * Next.
 */
package com.pelvitec.Z7.app.provisioning;

import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.BaseLifecycleListener;
import com.pelvitec.account.proxy.Validatable;
import com.pelvitec.Z7.shared.Z7Logger;

/** Receives the connector data for the account being added. */
class ConnectorDataCallback extends BaseLifecycleListener {
  final ProvLogin login;

  ConnectorDataCallback(ProvLogin login) {
    this.login = login;
  }
  
  /** {@inheritDoc} */
  @Override
  public void onResult(Object data) {
    // A non-Validatable result throws ClassCastException, while null reaches the invalid branch
    // below.
    onConnectorDataReceived((Validatable) data);
  }

  /** {@inheritDoc} */
  @Override
  public void onStop() {
    if (login.nextButton != null) {
      login.nextButton.setEnabled(true);
    }
  }

  /**
   * Handle received data.
   * 
   * @param cd
   *          The data.
   * 
   */
  public void onConnectorDataReceived(final Validatable cd) {
    // Null or invalid data shows the already-provisioned toast and stops progress, leaving account
    // info and provisioning state untouched.
    if ((cd == null) || !cd.isValid()) {
      Toast.makeText(login, R.string.alreadyProvisioned, Toast.LENGTH_SHORT).show();
      login.stopProgress();
      return;
    }
    login.provisioningState.activity = login;

    login.accountInfo = cd;

    Z7Logger.finest("ProvLogin","sent additional connector data:");
    login.startProgress(new CancelAddAccountTask(this));
  }
}
