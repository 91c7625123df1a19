package com.pelvitec.Z7.account2;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvitec.sync.quiettime.QuietTimeSettingsImpl;
import com.pelvitec.Z7.common.network.NetworkUtils;
import com.pelvitec.Z7.shared.OtherChangeKey;

/**
 * Reacts to watched keys, and rebuilds the account's auto sync when its mode or interval
 * changes. For watched keys the schedule is reloaded first so the battery and roaming flags are
 * re-derived from fresh settings. Since both setters gate on the same settings, turning a setting
 * off clears its flag.
 */
class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final ClientAccount account;
    final QuietTimeSettingsImpl schedule;
    final Context context;

    PreferenceListener(ClientAccount account, QuietTimeSettingsImpl schedule, Context context) {
        this.account = account;
        this.schedule = schedule;
        this.context = context;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (OtherChangeKey.watchedKeys.contains(key)) {
            schedule.reload();
            account.setBatteryLow(account.networkConditions.isQuietTimeLowPower() && account.isBatteryLow(context));
            account.setRoaming(account.networkConditions.isQuietTimeRoaming() && NetworkUtils.isDataRoaming(context));
        } else if ("autosync_mode".equals(key) || "autosync_pull_interval".equals(key)) {
            account.updateAutoSync();
        }
    }
}
