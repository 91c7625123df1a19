package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

/**
 * Listener handling cancel for upgrade or cancel for upgrade retry dialog.
 */
class UpgradeCancelListener implements
    android.content.DialogInterface.OnClickListener {
  final UpgradeProgressListener owner;

  UpgradeCancelListener(UpgradeProgressListener upgradeProgressListener) {
    owner = upgradeProgressListener;
  }

  /**
   * Cancel always ends the upgrade activity. The dialog button pressed is ignored.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.upgrade.finish();
  }
}
