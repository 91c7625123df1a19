/*
 * Typed access to upgrade state kept in a ConfigStore: the latest upgrade reported, and the active
 * one with its size and the bytes downloaded so far. Each getter passes a setting key and a
 * default to readSetting and casts the answer to the key's type. Each setter returns the boolean
 * from writeSetting.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.IntegerSetting;
import com.pelvitec.Z7.common.config.LongSetting;
import com.pelvitec.Z7.common.config.PreferenceSetting;
import com.pelvitec.Z7.common.config.StringSetting;

public class UpgradePreferences {

    /**
     * The setting class of each key decides the stored type, and the getter casts must match it:
     * Integer for IntegerSetting, String for StringSetting, Long for LongSetting.
     */
    PreferenceSetting checkIntervalMin  = new IntegerSetting("settings_upgrade_check_interval_min");

    PreferenceSetting latestVersion = new StringSetting("latest_upgrade_version");
    PreferenceSetting latestType = new IntegerSetting("latest_upgrade_type");
    PreferenceSetting latestRid = new LongSetting("latest_upgrade_rid");

    PreferenceSetting activeVersion = new StringSetting("active_upgrade_version");
    PreferenceSetting activeType = new IntegerSetting("active_upgrade_type");
    PreferenceSetting activeRid = new LongSetting("active_upgrade_rid");
    PreferenceSetting activeSize = new IntegerSetting("active_upgrade_size");
    PreferenceSetting activeDownloadedBytes = new IntegerSetting("active_upgrade_downloaded_bytes");

    private ConfigStore settings;

    private final String configName = "UpgradeConfiguration";

    public UpgradePreferences(ConfigStore settings) {
        this.settings = settings;
    }

    public int getCheckIntervalMin() {
        // An unset value gives the default passed here, 0; because of unboxing, a null answer from
        // readSetting would throw NullPointerException.
        return (Integer)settings.readSetting(checkIntervalMin, 0);
    }

    public String getLatestVersion() {
        return (String)settings.readSetting(latestVersion, "");
    }

    public boolean setLatestVersion(String version) {
        return settings.writeSetting(latestVersion, version);
    }

    public int getLatestType() {
        // The type defaults to -1 when none is stored, whereas sizes and counters default to 0.
        return (Integer)settings.readSetting(latestType, -1);
    }

    public boolean setLatestType(int value) {
        return settings.writeSetting(latestType, value);
    }

    public boolean setLatestRid(long rid) {
        return settings.writeSetting(latestRid, rid);
    }

    public String getActiveVersion() {
        return (String)settings.readSetting(activeVersion, "");
    }

    public boolean setActiveVersion(String version) {
        return settings.writeSetting(activeVersion, version);
    }

    public int getActiveType() {
        return (Integer)settings.readSetting(activeType, -1);
    }

    public boolean setActiveType(int value) {
        return settings.writeSetting(activeType, value);
    }

    public long getActiveRid() {
        // The 0l literal boxes to Long, which the cast to Long requires; an Integer 0 here would
        // throw ClassCastException.
        return (Long)settings.readSetting(activeRid, 0l);
    }

    public boolean setActiveRid(long rid) {
        return settings.writeSetting(activeRid, rid);
    }

    public int getActiveSize() {
        return (Integer)settings.readSetting(activeSize, 0);
    }

    public boolean setActiveSize(int value) {
        return settings.writeSetting(activeSize, value);
    }

    /**
     * The value is stored as an int, so sizes and byte counts are limited to Integer.MAX_VALUE.
     */
    public int getActiveDownloadedBytes() {
        return (Integer)settings.readSetting(activeDownloadedBytes, 0);
    }

    public boolean setActiveDownloadedBytes(int value) {
        return settings.writeSetting(activeDownloadedBytes, value);
    }
}
