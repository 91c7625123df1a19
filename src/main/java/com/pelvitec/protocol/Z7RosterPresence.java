package com.pelvitec.protocol;

import com.pelvitec.util.FeedEntry;

import java.util.Date;

/**
 * The presence of one resource of a roster contact: mode, status text, time, avatar and the
 * client's notification and typing settings.
 */
public class Z7RosterPresence extends Z7ProtocolBase {

    public Z7RosterPresence() {
        super();
    }

    public Z7RosterPresence(FeedEntry entry) {
        super(entry);
    }

    public String getResource() {
        return getString(KEY_RESOURCE);
    }

    public void setResource(String resource) {
        put(KEY_RESOURCE, resource);
    }

    public int getPresence() {
        return getInt(KEY_PRESENCE, getMode());
    }

    public Date getTimestamp() {
        return getDate(KEY_TIMESTAMP);
    }

    public void setTimestamp(Date timestamp) {
        put(KEY_TIMESTAMP, timestamp);
    }

    public boolean hasTimestamp() {
        return containsKey(KEY_TIMESTAMP);
    }

    public String getAvatarHash() {
        return getString(KEY_AVATAR_HASH);
    }

    public boolean hasAvatar() {
        return getAvatarHash() != null;
    }

    public boolean isNotificationsEnabled() {
        return getBoolean(KEY_NOTIFICATIONS, true);
    }

    public boolean isTypingEnabled() {
        return getBoolean(KEY_TYPING, true);
    }

    public int getSortOrder() {
        return getInt(KEY_SORT_ORDER, -1);
    }

    public int getInactiveMode() {
        return getInt(KEY_INACTIVE_MODE, 0);
    }

    public String getInactiveStatus() {
        return getString(KEY_INACTIVE_STATUS);
    }

    public boolean isClearReconnectCount() {
        return getBoolean(KEY_CLEAR_RECONNECT, false);
    }

    /** A presence names its user. */
    public boolean isValid() {
        return getUserId() != null;
    }
}
