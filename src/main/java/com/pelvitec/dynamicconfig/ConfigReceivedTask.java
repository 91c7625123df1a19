/*
 * Applies a settings reply on the manager's handler thread and reports the outcome to the
 * manager's listener. A Failure at key 1 marks the reply unsuccessful, and its absence counts as
 * OK. On success the settings are applied, the update time is saved and onConfigApplied learns
 * whether anything changed; any exception ends in onConfigFailed.
 */
package com.pelvitec.dynamicconfig;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
class ConfigReceivedTask implements Runnable {
    final DynamicConfigurationManager manager;
    final FeedEntry settingsMap;

    ConfigReceivedTask(DynamicConfigurationManager manager, FeedEntry settingsMap) {
        this.manager = manager;
        this.settingsMap = settingsMap;
    }

    @Override
    public void run() {
        try {
            Failure error = settingsMap.getFailure(1);
            Result result = error != null ? error.getResult() : Result.OK;
            if (!Result.isSuccess(result)) {
                Z7Logger.warning("DynamicConfigurationManager", "failed to get instance brand settings from server, result="
                        + result);
                // Error code 28 clears the update-required flag, so isUpdateNeeded stays false
                // until resetUpdateRequired sets the flag again.
                if (Result.hasErrorCode(result) && Result.getErrorCode(result) == 28)
                {
                    Z7Logger.warning("DynamicConfigurationManager", "Server doesn't support getting dynamic configuration");
                    manager.settings.clearUpdateRequired();
                }
                manager.listener.onConfigFailed();
            } else {
                boolean configApplied = manager.applySettings(settingsMap);
                manager.settings.saveLastUpdateTime();
                manager.listener.onConfigApplied(configApplied);
            }
        } catch (Exception e) {
            Z7Logger.severe("DynamicConfigurationManager", "configReceived", e);
            manager.listener.onConfigFailed();
        }
    }
}
