/*
 * On retry, deletes any existing upgrade file found through ProvUpgrade.getUpgradeFile, then calls
 * startUpgradeService on the owner's activity.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

import java.io.File;

/**
 * Listener for an error during upgrade. Handles the retry clicks.
 */
class UpgradeRetryListener implements
    android.content.DialogInterface.OnClickListener {
  final UpgradeProgressListener owner;

  UpgradeRetryListener(
      UpgradeProgressListener upgradeProgressListener) {
    owner = upgradeProgressListener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    File upgradeFile = ProvUpgrade.getUpgradeFile(owner.upgrade
        .getApplicationContext());
    // A null or missing file skips the delete, and the service is started either way. The result
    // of delete is not checked.
    if (upgradeFile != null && upgradeFile.exists()) {
      upgradeFile.delete();
    }
    owner.upgrade.startUpgradeService();
  }
}
