/*
 * Keeps in a ConfigStore the four values that decide when dynamic configuration is fetched,
 * passing a default to every read.
 */
package com.pelvitec.dynamicconfig;

import com.pelvitec.Z7.common.config.BooleanSetting;
import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.IntegerSetting;
import com.pelvitec.Z7.common.config.LongSetting;
import com.pelvitec.Z7.common.config.PreferenceSetting;
public class DynamicConfigurationSettings {
    private static final PreferenceSetting updateRequiredKey = new BooleanSetting(
            "instance_brand_settings_update_required");
    private static final PreferenceSetting lastUpdateKey = new LongSetting(
            "last_instance_brand_settings_update");
    private static final PreferenceSetting featureEnabledKey = new BooleanSetting(
            "dynamic_configuration_feature_enabled");
    private static final PreferenceSetting updatePeriodKey = new IntegerSetting(
            "dynamic_configuration_update_period");
    private final ConfigStore store;

    public DynamicConfigurationSettings(ConfigStore store) {
        this.store = store;
    }

    public boolean isFeatureEnabled() {
        return ((Boolean) store.readSetting(
                featureEnabledKey,
                false)).booleanValue();
    }

    public boolean isUpdateRequired() {
        // Defaults to true, so an update counts as required until clearUpdateRequired is called.
        return ((Boolean) store.readSetting(updateRequiredKey, true)).booleanValue();
    }

    /**
     * The default of 86,400,000 ms is 24 hours; the value is an int and is added to millisecond
     * timestamps.
     */
    public int getUpdatePeriod() {
        return ((Integer) store.readSetting(
                updatePeriodKey,
                86400000)).intValue();
    }

    void markUpdateRequired() {
        store.writeSetting(updateRequiredKey, Boolean.TRUE);
    }

    void clearUpdateRequired() {
        store.writeSetting(updateRequiredKey, Boolean.FALSE);
    }

    long getLastUpdateTime() {
        // A default of 0 makes the manager treat the period as already elapsed.
        return ((Long) store.readSetting(lastUpdateKey, Long.valueOf(0L))).longValue();
    }

    /**
     * Stamps the current wall-clock time in milliseconds; in the code shown, only
     * ConfigReceivedTask's success branch calls it.
     */
    void saveLastUpdateTime() {
        store.writeSetting(lastUpdateKey, Long.valueOf(System.currentTimeMillis()));
    }
}
