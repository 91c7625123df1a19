/*
 * Reads two quiet-time boolean flags from a ConfigStore, each defaulting to false; only the
 * roaming flag can be written.
 */
package com.pelvitec.Z7.shared;

import com.pelvitec.Z7.common.config.BooleanSetting;
import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.PreferenceSetting;

public class QuietTimeSettings {


    private static final PreferenceSetting LOW_POWER_QUIET_KEY = new BooleanSetting("checkbox_quiet_time_low_power");
    private static final PreferenceSetting ROAMING_QUIET_KEY = new BooleanSetting("checkbox_quiet_time_roaming");
    private final ConfigStore prefs;

    public QuietTimeSettings(final ConfigStore prefs) {
        this.prefs = prefs;
    }

    public boolean isQuietTimeLowPower() {
        // The store's result is cast to Boolean and unboxed on return.
        return (Boolean) prefs.readSetting(LOW_POWER_QUIET_KEY, false);
    }

    public boolean isQuietTimeRoaming() {

        return (Boolean) prefs.readSetting(ROAMING_QUIET_KEY, false);
    }

    public boolean setQuietTimeRoaming(final boolean roaming) {

        // Returns whatever the store's write reports.
        return prefs.writeSetting(ROAMING_QUIET_KEY, roaming);
    }

}
