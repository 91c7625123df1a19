/*
 * Retry handler for upgrade dialog 32. It closes that dialog, then installs right away if the
 * download has finished, or otherwise shows dialog 33.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class ProvUpgradeRetryListener implements DialogInterface.OnClickListener
{
    final ProvUpgrade upgrade;
    
    ProvUpgradeRetryListener(final ProvUpgrade upgrade)
    {
        this.upgrade = upgrade;
    }
    
    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        upgrade.dismissDialog(32);
        // Checked only after the dismiss, so at most one of the two dialogs is up at a time.
        if (upgrade.isDownloadComplete()) {
            upgrade.installUpgrade();
        }
        else {
            upgrade.showDialog(33);
        }
    }
}
