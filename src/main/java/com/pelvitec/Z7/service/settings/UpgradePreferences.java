package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.config.ConfigStore;

/**
 * Typed accessors for upgrade state kept in a SettingsStore. Each read supplies its own default,
 * which is returned when nothing has been stored.
 */
public class UpgradePreferences {

    /**
     * The default passed to each read matches the setting's type, so the casts below hold. An
     * Integer default on a LongSetting would fail the cast.
     */
    com.pelvitec.Z7.common.config.PreferenceSetting checkIntervalMin  = new com.pelvitec.Z7.common.config.IntegerSetting("settings_upgrade_check_interval_min");

    com.pelvitec.Z7.common.config.PreferenceSetting latestVersion = new com.pelvitec.Z7.common.config.StringSetting("latest_upgrade_version");
    com.pelvitec.Z7.common.config.PreferenceSetting latestType = new com.pelvitec.Z7.common.config.IntegerSetting("latest_upgrade_type");
    com.pelvitec.Z7.common.config.PreferenceSetting latestRid = new com.pelvitec.Z7.common.config.LongSetting("latest_upgrade_rid");

    com.pelvitec.Z7.common.config.PreferenceSetting activeVersion = new com.pelvitec.Z7.common.config.StringSetting("active_upgrade_version");
    com.pelvitec.Z7.common.config.PreferenceSetting activeType = new com.pelvitec.Z7.common.config.IntegerSetting("active_upgrade_type");
    com.pelvitec.Z7.common.config.PreferenceSetting activeRid = new com.pelvitec.Z7.common.config.LongSetting("active_upgrade_rid");
    com.pelvitec.Z7.common.config.PreferenceSetting activeSize = new com.pelvitec.Z7.common.config.IntegerSetting("active_upgrade_size");
    /**
     * The size and downloaded byte counts are ints, so neither can go above Integer.MAX_VALUE,
     * about 2 GB.
     */
    com.pelvitec.Z7.common.config.PreferenceSetting activeDownloadedBytes = new com.pelvitec.Z7.common.config.IntegerSetting("active_upgrade_downloaded_bytes");

    private ConfigStore settings;

    private final String configName = "UpgradeConfiguration";

    public UpgradePreferences(ConfigStore settings) {
        this.settings = settings;
    }

    public int getCheckIntervalMin() {
        return (Integer)settings.readSetting(checkIntervalMin, 0);
    }

    public String getLatestVersion() {
        return (String)settings.readSetting(latestVersion, "");
    }

    public boolean setLatestVersion(String version) {
        // Every setter returns the store's own write result unchanged.
        return settings.writeSetting(latestVersion, version);
    }

    public int getLatestType() {
        // Returns -1 when no type has been written, which keeps "unset" apart from a stored 0.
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
        // Returns 0 when no rid has been written.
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

    public int getActiveDownloadedBytes() {
        return (Integer)settings.readSetting(activeDownloadedBytes, 0);
    }

    public boolean setActiveDownloadedBytes(int value) {
        return settings.writeSetting(activeDownloadedBytes, value);
    }
}
