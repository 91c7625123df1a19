/*
 * Declares the string constants that the program's components share. EVENT_ names are dotted
 * strings under one common prefix, and EXTRA_ keys, mostly short lowercase words, name the values
 * that travel with an event. No code runs here: other classes read the constants, and a class
 * implementing the interface can use them unqualified. Every EVENT_ value and every EXTRA_ value
 * is distinct. Several values do not match their constant's name, so code should compare against
 * the constant and not retype a string from the name.
 */
package com.pelvitec.Z7.common;

/**
 * Fields of an interface are implicitly public, static and final, and these are compile-time
 * constants. Java copies each value into the classes that use it, so a changed value only reaches
 * those classes once they are compiled again.
 */
public interface Z7Events {

    /**
     * Every EVENT_ value uses the "com.valrevio.Z7." prefix. Keep new events on that prefix and
     * unique, so one event cannot be taken for another.
     */
    public static final String EVENT_ACCOUNT_ADDED = "com.valrevio.Z7.ACCOUNT_ADDED";

    /**
     * EXTRA_ keys are not scoped to one event, so any event may carry a value under a key like
     * this one. A new key therefore has to differ from every existing value, not only from the
     * keys of its own event.
     */
    public static final String EXTRA_ACCOUNT_NAME = "account_name";

    public static final String EVENT_ACCOUNT_STATUS_UPDATED = "com.valrevio.Z7.ACCOUNT_STATUS_UPDATED";

    public static final String EXTRA_ACCOUNT_ID = "account_id";

    /**
     * This key is separate from account_id, so both can sit on the same event without one
     * overwriting the other. A reader must ask for the exact key the sender used.
     */
    public static final String EXTRA_ACCOUNT_ID_INT = "account_id_int";

    public static final String EXTRA_ACCOUNT_STATUS = "account_status";

    public static final String EVENT_ACCOUNT_REMOVED = "com.valrevio.Z7.ACCOUNT_REMOVED";

    public static final String EVENT_ACCOUNT_INFO_UPDATED = "com.valrevio.Z7.ACCOUNT_INFO_UPDATED";
    
    public static final String EVENT_ACCOUNT_AUTOSYNC_TRIGGERED = "com.valrevio.Z7.ACCOUNT_AUTOSYNC_TRIGGERED";

    public static final String EVENT_ACCOUNT_AUTOSYNC_SETTINGS_UPDATED = "com.valrevio.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED";
    
    public static final String EVENT_APP_LOCK_EMAIL_DOMAINS_UPDATED = "com.valrevio.Z7.APP_LOCK_EMAIL_DOMAINS_UPDATED";

    /**
     * Its value repeats the event's wording in lowercase, but it is a key, not an event name, so
     * it lacks the shared prefix.
     */
    public static final String EXTRA_APP_LOCK_EMAIL_DOMAINS = "app_lock_email_domains";
    
    public static final String EVENT_FOLDER_ADDED = "com.valrevio.Z7.FOLDER_ADDED";

    public static final String EVENT_FOLDER_REMOVED = "com.valrevio.Z7.FOLDER_REMOVED";

    public static final String EXTRA_SERVICE_ID = "service_id";

    public static final String EXTRA_SERVICE_STATE = "service_state";

    public static final String EXTRA_FOLDER_ID = "folder_id";

    public static final String EXTRA_FOLDER_NAME = "folder_name";

    public static final String EXTRA_FOLDER_SPECIAL_ID = "folder_special_id";

    public static final String EXTRA_PARENT_FOLDER_ID = "parent_folder_id";

    public static final String EVENT_EMAIL_UPDATED = "com.valrevio.Z7.EMAIL_UPDATED";

    public static final String EVENT_EMAIL_REMOVED = "com.valrevio.Z7.EMAIL_REMOVED";

    public static final String EVENT_EMAIL_RECEIVED = "com.valrevio.Z7.EMAIL_RECEIVED";

    public static final String EVENT_EMAIL_SENT = "com.valrevio.Z7.EMAIL_SENT";

    public static final String EVENT_EMAIL_DRAFT_SAVED = "com.valrevio.Z7.EMAIL_DRAFT_SAVED";

    public static final String EXTRA_MESSAGE_ID = "message_id";

    public static final String EXTRA_MESSAGE = "message";

    public static final String EXTRA_SUBJECT = "subject";

    /**
     * The value is just "email", shorter than the constant's name.
     */
    public static final String EXTRA_EMAIL_ADDRESS = "email";

    public static final String EVENT_ATTACHMENT_DOWNLOAD_STARTED = "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_STARTED";

    public static final String EVENT_ATTACHMENT_DOWNLOAD_FAILED = "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_FAILED";

    public static final String EVENT_ATTACHMENT_DOWNLOAD_COMPLETED = "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_COMPLETED";

    public static final String EVENT_ATTACHMENT_DOWNLOAD_CANCELED = "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_CANCELED";

    public static final String EVENT_RESOURCE_DOWNLOADED = "com.valrevio.Z7.RESOURCE_DOWNLOADED";

    public static final String EXTRA_RESOURCE_ID = "resource_id";

    public static final String EXTRA_ATTACHMENT_ID = "attachment_id";

    /**
     * The value is "resource_stored", without the word data that appears in the name.
     */
    public static final String EXTRA_RESOURCE_DATA_STORED = "resource_stored";

    public static final String EVENT_CONNECTION_STATE_CHANGE = "com.valrevio.Z7.CONNECTION_STATE_CHANGE";

    public static final String EVENT_SERVICE_STATE_CHANGE = "com.valrevio.Z7.SERVICE_STATE_CHANGE";

    /**
     * One key for the connected flag; the connection and service state events above share the
     * EXTRA_ namespace with every other event.
     */
    public static final String EXTRA_CONNECTION_STATUS_CONNECTED = "connection_status_connected";

    public static final String EVENT_DATA_WIPED = "com.valrevio.Z7.DATA_WIPED";

    public static final String EVENT_MSISDN_VALIDATION_STATE = "com.valrevio.Z7.MSISDN_VALIDATION_STATE";

    public static final String EXTRA_VALIDATION_MSISDN = "validation_msisdn";

    public static final String EXTRA_VALIDATION_BLOCKED = "validation_blocked";

    public static final String EVENT_POLICIES_CHANGED = "com.valrevio.Z7.POLICIES_CHANGED";    

    /**
     * The value ends in PING_MESSAGE, not PUSH_NOTIF_MESSAGE, so a string built from the
     * constant's name would not match it.
     */
    public static final String EVENT_PUSH_NOTIF_MESSAGE = "com.valrevio.Z7.PING_MESSAGE";
    
    public static final String EXTRA_SVC_KEY = "service_key";
    
    public static final String EXTRA_AM_ACCOUNT_NAME = "am_account_name";
    
    public static final String EXTRA_AM_ACCOUNT_TYPE = "am_account_type";
 
    public static final String EVENT_IM_CONTACT_ADDED = "com.valrevio.Z7.IM_CONTACT_ADDED";

    public static final String EVENT_IM_CONTACT_REMOVED = "com.valrevio.Z7.IM_CONTACT_REMOVED";

    public static final String EVENT_IM_CONTACT_UPDATED = "com.valrevio.Z7.IM_CONTACT_UPDATED";
    
    public static final String EVENT_IM_PRESENCE_UPDATED = "com.valrevio.Z7.IM_PRESENCE_UPDATED";

    /**
     * This value and the next drop the IM_ part of their names, so UNREAD_COUNT_RESET and
     * CHAT_REMOVED sit directly under the prefix.
     */
    public static final String EVENT_IM_UNREAD_COUNT_RESET = "com.valrevio.Z7.UNREAD_COUNT_RESET";
    
    public static final String EVENT_IM_CHAT_REMOVED = "com.valrevio.Z7.CHAT_REMOVED";

    public static final String EVENT_IM_RECEIVED = "com.valrevio.Z7.IM_RECEIVED";

    public static final String EVENT_IM_SENT = "com.valrevio.Z7.IM_SENT";

    public static final String EVENT_PING_INVITE_SENT = "com.valrevio.Z7.PING_INVITE_SENT";

    public static final String EVENT_IM_ROSTER_UPDATED = "com.valrevio.Z7.IM_ROSTER_UPDATED";
    
    public static final String EVENT_UPDATE_ACCOUNT_CONNECTIONS = "com.valrevio.Z7.UPDATE_ACCOUNT_CONNECTIONS";

    public static final String EXTRA_STATUS = "status";

    /**
     * Unlike the other keys, this value is the uppercase "EXTRA_DATE", identical to the constant's
     * name.
     */
    public static final String EXTRA_DATE = "EXTRA_DATE";

    public static final String EXTRA_ISP = "isp";

    public static final String EXTRA_SVC_DESC = "service_descriptor";
    
    public static final String EXTRA_IM_ISP_TYPE = "isp_type";
    
    public static final String EXTRA_BUDDY_ID = "buddy_id";
    
    public static final String EXTRA_NATIVE_CONTACT_ID = "native_contact_id";
    
    public static final String EXTRA_BINARY_PAYLOAD = "binary_payload";
    
    public static final String EXTRA_TEXT_PAYLOAD = "text_payload";
    
    public static final String EXTRA_IS_READ = "is_read";
    
    public static final String EXTRA_IS_PING_CHAT = "is_ping_chat";
    
    public static final String EXTRA_IS_INCOMING = "is_incoming";

    public static final String EXTRA_CHANNEL_ID = "channel_id";
    
    /**
     * The value is "feed_link", so the key says link where the name says URL.
     */
    public static final String EXTRA_CHANNEL_FEED_URL = "feed_link";
    
    public static final String EXTRA_FEED_ITEM_ID = "feed_item_id";

    public static final String EXTRA_ROSTER = "roster";

    public static final String EVENT_FEED_CHANNEL_ADDED = "com.valrevio.Z7.FEED_CHANNEL_ADDED";

    public static final String EVENT_FEED_CHANNEL_DELETED = "com.valrevio.Z7.FEED_CHANNEL_DELETED";

    public static final String EVENT_FEED_ITEM_ADDED = "com.valrevio.Z7.FEED_ITEM_ADDED";

    public static final String EVENT_FEED_ITEM_DELETED = "com.valrevio.Z7.FEED_ITEM_DELETED";

    public static final String EVENT_FEED_DATA_FULL_REFRESH = "com.valrevio.Z7.FEED_DATA_FULL_REFRESH";

    public static final String EVENT_FEED_SYNC_PACKAGE_PROCESSED = "com.valrevio.Z7.FEED_SYNC_PACKAGE_PROCESSED";
 
    public static final String EVENT_FEED_CHANNEL_UPDATED = "com.valrevio.Z7.FEED_CHANNEL_UPDATED";

    public static final String EVENT_FEED_ITEM_UPDATED = "com.valrevio.Z7.FEED_ITEM_UPDATED";
    
    public static final String EXTRA_HAS_ATTACHMENTS = "has_attachments";
    
    public static final String EVENT_RANGE_EMAIL_REMOVED = "com.valrevio.Z7.RANGE_EMAIL_REMOVED";
    
    /**
     * The value is "delete_timestamp", without the range wording of the name.
     */
    public static final String EXTRA_RANGE_DELETE_TIMESTAMP = "delete_timestamp";
}
