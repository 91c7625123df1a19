/*
 * Runs when adding an account is cancelled: it reselects the stored account in the syncer and
 * re-enables the Next button.
 */
package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.shared.Z7Logger;

class CancelAddAccountTask implements Runnable {
  final ConnectorDataCallback parentCallback;

  CancelAddAccountTask(ConnectorDataCallback parent) {
    this.parentCallback = parent;
  }

  @Override
  public void run() {
    Z7Logger.info("ProvLogin", "cancel add account...");
    // Skipped when no connector data has been stored yet, so nothing is reselected in that case.
    if (parentCallback.login.accountInfo != null)
      parentCallback.login.accountManager.getSyncer().selectAccount(parentCallback.login.accountInfo);
    if (parentCallback.login.nextButton != null)
      parentCallback.login.nextButton.setEnabled(true);
  }
}
