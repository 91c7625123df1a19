/*
 * View click handler that starts the ProvUpgrade screen from a home activity. It passes the
 * upgrade type fixed at construction as the "upg_type" int extra, and sets the explicit target
 * class before starting the activity.
 */
package com.pelvitec.Z7.app;

import android.content.Intent;
import android.view.View;

import com.pelvitec.Z7.app.provisioning.ProvUpgrade;

class UpgradeClickListener implements View.OnClickListener {
    final AbstractHomeActivity activity;
    final int upgradeType;

    UpgradeClickListener(AbstractHomeActivity activity, int upgradeType) {
        this.activity = activity;
        this.upgradeType = upgradeType;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("upg_type", upgradeType);
        intent.setClass(activity, ProvUpgrade.class);
        activity.startActivity(intent);
    }
}
