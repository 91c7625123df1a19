/*
 * Reads auto-sync settings from a ConfigStore. The mode and pull interval are cached in fields by
 * reload(), which the constructor calls, and stay as they are until reload() runs again. The next
 * trigger time goes straight to the store on every get and set.
 */
package com.pelvitec.Z7.shared;

import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.LongSetting;
import com.pelvitec.Z7.common.config.StringSetting;

public class AutoSyncPreferences implements AutoSyncSettings {
    private static final StringSetting PULL_INTERVAL_KEY = new StringSetting("autosync_pull_interval");
    private static final StringSetting MODE_KEY = new StringSetting("autosync_mode");
    public static final LongSetting NEXT_TRIGGER_KEY = new LongSetting(
            "autosync_next_trigger_time");
    private ConfigStore prefs;
    private IsoDuration pullInterval;
    private SyncMode mode;

    public AutoSyncPreferences(final ConfigStore prefs) {
        this.prefs = prefs;
        // A stored value that fails to parse makes the constructor throw.
        reload();
    }

    @Override
    public SyncMode getMode() {
        return mode;
    }

    @Override
    public IsoDuration getPullInterval() {
        return pullInterval;
    }

    @Override
    public Long getNextTriggerTime() {
        return (Long) prefs.readSetting(NEXT_TRIGGER_KEY, null);
    }

    @Override
    public void setNextTriggerTime(final Long nextTriggerTime) {
        prefs.writeSetting(NEXT_TRIGGER_KEY, nextTriggerTime);
    }

    @Override
    public void reload() {
        String s = (String) prefs.readSetting(MODE_KEY, null);
        if (s != null) {
            // Upper-casing lets "push" select PUSH; a name with no matching constant, or an empty
            // string, throws IllegalArgumentException.
            mode = SyncMode.valueOf(s.toUpperCase());
        } else {
            mode = SyncMode.PUSH;
        }
        s = (String) prefs.readSetting(PULL_INTERVAL_KEY, null);
        if (s != null && s.length() > 0) {
            // Text such as "PT15M" gives 15 minutes; an empty string is treated like a missing
            // one.
            pullInterval = IsoDuration.parse(s);
        } else {
            pullInterval = null;
        }
    }

}
