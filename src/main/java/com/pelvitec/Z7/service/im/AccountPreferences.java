/*
 * Typed view over a FeedEntry holding one account's IM preferences: notifications, sounds and
 * typing flags plus a status message, each under its own Z7Base key. Every setting has a getter, a
 * setter and a has-check. The boolean getters return false when the key is absent, so callers use
 * the has-check to tell an unset value from an explicit false.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.redact.LogFormatter;
import com.pelvitec.util.FeedEntry;

class AccountPreferences extends FeedEntry {
	
	public AccountPreferences() {
		super();
	}
	
	/**
	 * Wraps an existing entry so that values already in it can be read through these accessors.
	 */
	public AccountPreferences(FeedEntry entry) {
		super(entry);
	}
		
	boolean isNotificationsEnabled() {
		return getBoolean(Z7Base.NOTIFICATIONS_ENABLED, false);
	}
	
	void setNotificationsEnabled(boolean notificationsEnabled) {
		put(Z7Base.NOTIFICATIONS_ENABLED, Boolean.valueOf(notificationsEnabled));
	}
	
	boolean hasNotificationsSetting() {
		return hasValue(Z7Base.NOTIFICATIONS_ENABLED);
	}
	
	boolean isSoundsEnabled() {
		return getBoolean(Z7Base.SOUNDS_ENABLED, false);
	}
	
	void setSoundsEnabled(boolean enabled) {
		put(Z7Base.SOUNDS_ENABLED, Boolean.valueOf(enabled));
	}
	
	boolean hasSoundsSetting() {
		return hasValue(Z7Base.SOUNDS_ENABLED);
	}
		
	String getStatusMessage() {
		return getString(Z7Base.STATUS_MESSAGE);
	}
	
	void setStatusMessage(String message) {
		put(Z7Base.STATUS_MESSAGE, message);
	}
	
	boolean hasStatusMessageSetting() {
		return hasValue(Z7Base.STATUS_MESSAGE);
	}
	
	boolean isTypingEnabled() {
		return getBoolean(Z7Base.TYPING_ENABLED, false);
	}
	
	void setTypingEnabled(boolean typingEnabled) {
		put(Z7Base.TYPING_ENABLED, Boolean.valueOf(typingEnabled));
	}
	
	boolean hasTypingSetting() {
		return hasValue(Z7Base.TYPING_ENABLED);
	}

    @Override
    public String toString() {
        // Builds the text through LogFormatter.formatMasked instead of the inherited FeedEntry
        // text.
        return LogFormatter.formatMasked(this);
    }
}
