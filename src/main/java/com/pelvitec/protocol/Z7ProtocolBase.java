package com.pelvitec.protocol;

import com.pelvitec.util.FeedEntry;
import com.pelvitec.constants.ContactFields;

/**
 * An IM protocol object: a FeedEntry whose fields (attributes) are the values of one roster entry,
 * presence or request on the relay. The attribute names are the map's own calls under the names
 * the IM code uses; the named accessors of the subclasses read and write the fields below.
 */
public class Z7ProtocolBase extends FeedEntry {

    // Field keys of the IM protocol maps.
    public static final int KEY_USER_ID = 1;
    public static final int KEY_NICKNAME = 2;
    public static final int KEY_MODE = 3;
    public static final int KEY_STATUS = 4;
    public static final int KEY_RESOURCE = 5;
    public static final int KEY_TIMESTAMP = 6;
    public static final int KEY_AVATAR_HASH = 7;
    public static final int KEY_FROM_SUBSCRIPTION = 8;
    public static final int KEY_TO_SUBSCRIPTION = 9;
    public static final int KEY_DELETED = 10;
    public static final int KEY_CONTACT_ID = 11;
    public static final int KEY_PING_DATA = 12;
    public static final int KEY_TEXT_PAYLOAD = 13;
    public static final int KEY_ENTRY = 14;
    public static final int KEY_ITEMS = 15;
    public static final int KEY_FULL_SYNC = 16;
    public static final int KEY_STATE_RESET = 17;
    public static final int KEY_PROTOCOL_VERSION = 18;
    public static final int KEY_ACCOUNT_NAME = 19;
    public static final int KEY_PHONE_NUMBERS = 20;
    /** The engine stores a received message as the sender's presence: sender and body are its display name and mood. */
    public static final int KEY_SENDER = ContactFields.DISPLAY_NAME;
    public static final int KEY_BODY = ContactFields.MOOD;
    public static final int KEY_DATE = 23;
    public static final int KEY_FAILURE = 24;
    public static final int KEY_NOTIFICATIONS = 25;
    public static final int KEY_TYPING = 26;
    public static final int KEY_SORT_ORDER = 27;
    public static final int KEY_INACTIVE_MODE = 28;
    public static final int KEY_INACTIVE_STATUS = 29;
    public static final int KEY_CLEAR_RECONNECT = 30;
    public static final int KEY_PRESENCE = 31;
    public static final int KEY_FLAGS = 32;
    public static final int KEY_TEXT = 33;
    public static final int KEY_PENDING = 34;
    public static final int KEY_DATA = 35;
    public static final int KEY_RECIPIENT = 36;
    public static final int KEY_GATEWAY = 37;
    public static final int KEY_OWNER = 38;
    public static final int KEY_ENTRIES = 39;
    public static final int KEY_FULL_UPDATE = 40;
    public static final int KEY_THREAD = 41;

    public Z7ProtocolBase() {
        super();
    }

    public Z7ProtocolBase(FeedEntry entry) {
        super(entry);
    }

    public Z7ProtocolBase(Z7ProtocolBase other) {
        super(other);
    }

    public Object getAttribute(int key) {
        return get(key);
    }

    public Object getAttributeValue(int key) {
        return get(key);
    }

    public void setAttribute(int key, Object value) {
        put(key, value);
    }

    public boolean hasAttribute(int key) {
        return containsKey(key);
    }

    public Object removeAttribute(int key) {
        return remove(key);
    }

    public int getIntAttribute(int key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public boolean getBooleanAttribute(int key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public String getStringAttribute(int key) {
        return getString(key);
    }

    public int getAttributeCount() {
        return size();
    }

    public int getAttributeId(int index) {
        return keyAt(index);
    }

    /** Whether the flag bits are set in the flags field (the default when there is none). */
    public boolean hasFlag(int flag, boolean defaultValue) {
        if (!containsKey(KEY_FLAGS)) {
            return defaultValue;
        }
        return (getInt(KEY_FLAGS) & flag) == flag;
    }

    public String getUserId() {
        return getString(KEY_USER_ID);
    }

    public void setUserId(String userId) {
        put(KEY_USER_ID, userId);
    }

    public void setUserName(String userName) {
        setUserId(userName);
    }

    public boolean hasUserId() {
        return containsKey(KEY_USER_ID);
    }

    public String getNickname() {
        return getString(KEY_NICKNAME);
    }

    public void setNickname(String nickname) {
        put(KEY_NICKNAME, nickname);
    }

    public boolean hasNickname() {
        return containsKey(KEY_NICKNAME);
    }

    public int getMode() {
        return getInt(KEY_MODE, 0);
    }

    public void setMode(int mode) {
        put(KEY_MODE, Integer.valueOf(mode));
    }

    public String getStatus() {
        return getString(KEY_STATUS);
    }

    public void setStatus(String status) {
        put(KEY_STATUS, status);
    }

    public int getFromSubscriptionStatus() {
        return getInt(KEY_FROM_SUBSCRIPTION, 0);
    }

    public void setFromSubscriptionStatus(int status) {
        put(KEY_FROM_SUBSCRIPTION, Integer.valueOf(status));
    }

    public boolean hasFromSubscriptionStatus() {
        return containsKey(KEY_FROM_SUBSCRIPTION);
    }

    public int getToSubscriptionStatus() {
        return getInt(KEY_TO_SUBSCRIPTION, 0);
    }

    public void setToSubscriptionStatus(int status) {
        put(KEY_TO_SUBSCRIPTION, Integer.valueOf(status));
    }

    public boolean hasToSubscriptionStatus() {
        return containsKey(KEY_TO_SUBSCRIPTION);
    }

    public boolean isDeleted() {
        return getBoolean(KEY_DELETED, false);
    }

    public void setDeleted(boolean deleted) {
        put(KEY_DELETED, Boolean.valueOf(deleted));
    }

    public String getContactId() {
        return getString(KEY_CONTACT_ID);
    }

    public Object getPingData() {
        return get(KEY_PING_DATA);
    }

    public TextPayload getTextPayload() {
        Object v = get(KEY_TEXT_PAYLOAD);
        if (v instanceof TextPayload) {
            return (TextPayload) v;
        }
        if (v instanceof FeedEntry) {
            TextPayload p = new TextPayload((FeedEntry) v);
            put(KEY_TEXT_PAYLOAD, p);
            return p;
        }
        return null;
    }

    public void setTextPayload(TextPayload payload) {
        put(KEY_TEXT_PAYLOAD, payload);
    }

    public boolean hasTextPayload() {
        return get(KEY_TEXT_PAYLOAD) instanceof FeedEntry;
    }

    public String toString() {
        return getClass().getSimpleName() + super.toString();
    }
}
