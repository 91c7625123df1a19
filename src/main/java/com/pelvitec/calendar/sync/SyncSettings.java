package com.pelvitec.calendar.sync;

import com.pelvitec.eas.request.AbstractEasRequest;

/**
 * Per-session sync settings read by the sync targets.
 */
public class SyncSettings {

    private final AbstractEasRequest deviceInfo;
    private boolean legacyMode;
    private boolean multipartSyncEnabled;

    public SyncSettings(AbstractEasRequest deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public boolean isLegacyMode() {
        return legacyMode;
    }

    public void setLegacyMode(boolean legacyMode) {
        this.legacyMode = legacyMode;
    }

    public boolean isMultipartSyncEnabled() {
        return multipartSyncEnabled;
    }

    public void setMultipartSyncEnabled(boolean multipartSyncEnabled) {
        this.multipartSyncEnabled = multipartSyncEnabled;
    }

    /**
     * The protocol version the calendar parser picks its tag table from ("2.5" or "12.0").
     */
    public String getCalendarOptions() {
        return deviceInfo != null ? deviceInfo.getProtocolVersion() : null;
    }
}
