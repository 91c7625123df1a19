package com.pelvitec.contact;

import android.content.Intent;

import com.pelvitec.Z7.common.ResultCallback;

/**
 * Receives the upgrade-check alarm result and runs the manager's upgrade check; the delivered
 * Intent is cast and passed on but never read.
 */
class UpgradeCheckCallback implements ResultCallback {
    final UpgradeCheckManager manager;

    UpgradeCheckCallback(UpgradeCheckManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(Object result) {
        handleCheckIntent((Intent) result);
    }

    public void handleCheckIntent(Intent intent) {
        manager.performUpgradeCheck();
    }
}
