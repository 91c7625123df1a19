/*
 * Reads the inactivity timeout for low-priority operations, in seconds, from the config store.
 */
package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.IntegerSetting;
import com.pelvitec.Z7.common.config.PreferenceSetting;

public class InactivityConfig {

    private static final PreferenceSetting inactivityKey = new IntegerSetting("inactivity_low_priority_operation_sec");

    private final ConfigStore settings;

    public InactivityConfig(ConfigStore configStore) {
        this.settings = configStore;
    }

    public int getInactivityTimeoutSec() {
        // Falls back to 0 when nothing is stored; the stored value is cast to Integer and unboxed.
        return (Integer) settings.readSetting(inactivityKey, 0);
    }
}
