package com.pelvitec.Z7.app.email;

import android.view.View;

/** The upgrade button of ForceUpgradeEmailFront: opens the store page of the upgrade. */
class UpgradeClickListener implements View.OnClickListener {
    private final ForceUpgradeEmailFront front;

    UpgradeClickListener(ForceUpgradeEmailFront front) {
        this.front = front;
    }

    @Override
    public void onClick(View v) {
        ForceUpgradeEmailFront.openUpgradeUrl(front, front.upgradeUrl);
    }
}
