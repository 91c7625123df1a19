package com.pelvitec.Z7.service.im;

import com.pelvitec.redact.LogFormatter;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.sync.SyncItemData;

import java.util.Date;

/**
 * Represents a contact with IM data associated with it.
 */
public class ImContactInfo extends SyncItemData {
	
	/**
	 * Kept outside the entry's fields. It starts at 0, even when built from a FeedEntry, and must
	 * be set separately.
	 */
	private int unreadCount;
	
	public ImContactInfo() {
	}
	
	public ImContactInfo(FeedEntry entry) {
		super(entry);
	}
	
    public String getDisplayName() {
    	return getString(ContactFields.DISPLAY_NAME);
    }
    
    /**
     * Use this before getDisplayName when a missing field must be told apart from a present value.
     */
    public boolean hasDisplayName() {
    	return hasValue(ContactFields.DISPLAY_NAME);
    }
	
    /** Incoming messages carry the sender in the display name; outgoing ones only the recipient. */
    public boolean isIncoming() {
    	return hasDisplayName();
    }
	
    public String getStatusText() {
    	return getString(ContactFields.STATUS_TEXT);
    }
    
    public String getAvatarHash() {
    	return getString(ContactFields.AVATAR_HASH);
    }
    
    public void setAvatarHash(String avatarHash) {
    	put(ContactFields.AVATAR_HASH, avatarHash);
    }
    
    public Date getLastSeen() {
    	return getDate(ContactFields.LAST_SEEN);
    }
    
    /**
     * Use this before getLastSeen when a missing date must be told apart from a stored one.
     */
    public boolean hasLastSeen() {
    	return hasValue(ContactFields.LAST_SEEN);
    }
    
    public String getPresence() {
    	return getString(ContactFields.PRESENCE);
    }
    
    /** Message date, under the wire key InstantMessage uses. */
    public boolean hasDate() {
        return containsKey(Z7ProtocolBase.KEY_DATE);
    }

    public Date getDate() {
        return getDate(Z7ProtocolBase.KEY_DATE);
    }

    public String getMood() {
        return getString(ContactFields.MOOD);
    }
    
    public void setMood(String mood) {
        put(ContactFields.MOOD, mood);
    }
    
    /**
     * @return number of unread messages associated with this contact
     */
    public int getUnreadCount() {
        return unreadCount;
    }
    
    public void setUnreadCount(int count) {
        unreadCount = count;
    }
    
    public void appendTo(StringBuffer buffer) {
    	// The log form goes through LogFormatter, not the raw field values.
    	LogFormatter.appendMessage(this, buffer);
    }
    
}
