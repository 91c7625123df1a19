/*
 * Dialog button handler that closes dialog 32 and then finishes ProvUpgrade, leaving the upgrade
 * screen.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class ProvUpgradeDismissListener implements DialogInterface.OnClickListener
{
    final ProvUpgrade upgrade;
    
    ProvUpgradeDismissListener(final ProvUpgrade upgrade)
    {
        this.upgrade = upgrade;
    }
    
    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        upgrade.dismissDialog(32);
        upgrade.finish();
    }
}
