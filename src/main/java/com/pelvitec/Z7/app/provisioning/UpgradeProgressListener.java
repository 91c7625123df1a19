/*
 * Tracks upgrade download progress reported by service callbacks and drives the ProvUpgrade
 * activity from it. Only Z7_CALLBACK_UPGRADE_DOWNLOADED is handled. A zero error code updates the
 * progress dialog, then either installs the upgrade at 100 or calls startUpgradeService again. A
 * nonzero code shows an alert offering retry or cancel. The UI handler is passed on to
 * ConnectionListener.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.os.Handler;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

class UpgradeProgressListener extends ConnectionListener {
  final ProvUpgrade upgrade;
  public UpgradeProgressListener(ProvUpgrade upgradeActivity, Handler ui) {
    super(ui);
    upgrade = upgradeActivity;
  }

  @Override
  public void onServiceCallback(
      Z7ServiceCallback serviceCallback) {
    Z7Logger.finest("ProvisioningUpgrade","onCallback listener. "+serviceCallback);
    //We are waiting for callbacks:
    //   Z7_CALLBACK_UPGRADE_DOWNLOADED
    CallbackType type = serviceCallback.getType();
    // A callback without a type is logged above and otherwise ignored.
    if(type!=null) {
      Z7Logger.finest("ProvisioningUpgrade","handling "+type);
      switch(type) {
        case Z7_CALLBACK_UPGRADE_DOWNLOADED: {
          int result = serviceCallback.getErrorCode();
          if(result == 0) {
            //Update progressbar
            if (upgrade.progressDialog != null) {
              int progress = ProvUpgrade.getUpgradeProgress(upgrade.getApplicationContext(),serviceCallback);
              upgrade.progressDialog.setProgress(progress);
              // Only exactly 100 triggers the message update and install. Any other value, such as
              // 40, calls startUpgradeService again.
              if(progress == 100) {
                upgrade.updateInstallMessage();
                upgrade.installUpgrade();
              } else {
                upgrade.startUpgradeService();
              }
            }
          } else {
            //Handle error.
            if(upgrade.isFinishing())
              break;
            // Try again deletes the upgrade file and calls startUpgradeService, while Cancel
            // finishes the activity. Both listeners reach the activity through this listener's
            // upgrade field.
            AlertDialog.Builder builder = new AlertDialog.Builder(upgrade)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.general_error_text)
                .setMessage(R.string.general_unknown_error_msg_text)
                .setPositiveButton(R.string.button_tryagain,
                    new UpgradeRetryListener(this))
                .setNegativeButton(R.string.button_cancel,
                    new UpgradeCancelListener(this));
            AlertDialog errorDialog = builder.create();
            errorDialog.show();
          }
        }
        break;
        default:
          break;
      }
    }
  }
}
