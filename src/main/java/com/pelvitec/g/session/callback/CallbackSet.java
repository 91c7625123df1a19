/*
 * Bundles the meeting, sync and settings callbacks behind one provider.
 */
package com.pelvitec.g.session.callback;

public interface CallbackSet {
    MeetingCallback meetingCallback();
    SyncCallback syncCallback();
    SettingsCallback settingsCallback();
}
