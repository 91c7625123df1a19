/*
 * Defines, as compile-time constants in an interface, the integer codes and string names shared by
 * the mail sync code. It covers message types, importance levels, special folder IDs, recipient
 * and reply or forward action kinds, follow-up status, settings indices with their allowed values,
 * extra-feature names, search-type bit flags and folder sync modes. Static final primitives and
 * strings are inlined into the classes that use them, so changing a value means recompiling those
 * users. Several groups reuse the same small numbers such as 0, 1 and 2, so a value alone does not
 * tell which group it belongs to.
 */
package com.pelvitec.sync;

public interface Z7MailConstants {

    /**
     * Message type codes run consecutively from 0 to 6.
     */
    public static final int Z7_MSG_TYPE_NORMAL_MESSAGE = 0;
    public static final int Z7_MSG_TYPE_MEETING_MESSAGE = 1;
    public static final int Z7_MSG_TYPE_DELIVERY_REPORT = 2;
    public static final int Z7_MSG_TYPE_NEGATIVE_DELIVERY_REPORT = 3;
    public static final int Z7_MSG_TYPE_READ_RECEIPT = 4;
    public static final int Z7_MSG_TYPE_NEGATIVE_READ_RECEIPT = 5;
    public static final int Z7_MSG_TYPE_VOICEMAIL = 6;

    /*  Message importance levels  */
    public static final int Z7_MSG_IMPORTANCE_LOW = 3;
    /**
     * Importance values are spaced two apart. Z7MailFlags defaults to NORMAL and packs importance
     * into the low byte of its serialized int, with follow-up status in the next byte. For
     * example, HIGH with follow-up status 2 becomes 7 + (2 << 8) = 519, so each of these values
     * must stay within 0 to 255.
     */
    public static final int Z7_MSG_IMPORTANCE_NORMAL = 5;
    public static final int Z7_MSG_IMPORTANCE_HIGH = 7;

    /* Mail special folder IDs */
    public static final int Z7_MSG_FOLDER_ID_NONE = 0;
    /**
     * Special folder IDs are 1 to 5, with 0 meaning none.
     * Z7MailFolderIdentifier.isFolderPredefined returns false for 0 without consulting Z7Folder.
     */
    public static final int Z7_MSG_FOLDER_ID_INBOX = 1;
    public static final int Z7_MSG_FOLDER_ID_OUTBOX = 2;
    public static final int Z7_MSG_FOLDER_ID_TRASH = 3;
    public static final int Z7_MSG_FOLDER_ID_DRAFTS = 4;
    public static final int Z7_MSG_FOLDER_ID_SENT_ITEMS = 5;
    /**
     * This is the first value of the custom-folder range, so 6 to 99 are not used by any constant
     * here.
     */
    public static final int Z7_MSG_FOLDER_ID_CUSTOM_START = 100; 

    /*  Message Original Recipient Types  */
    public static final int Z7_MSG_RECIPIENT_TO = 0;
    /**
     * These codes give the recipient kind of an address: 0 for To, 1 for Cc, 2 for Bcc.
     */
    public static final int Z7_MSG_RECIPIENT_CC = 1;
    public static final int Z7_MSG_RECIPIENT_BCC = 2;

    /*  Message Original Body Action Types  */
    public static final int Z7_MSG_ORIG_BODY_ACTION_NONE = 0;
    /**
     * These codes say what is done with the original body; they reuse the values 0 to 2 used by
     * the recipient types above.
     */
    public static final int Z7_MSG_ORIG_BODY_ACTION_APPEND = 1;
    public static final int Z7_MSG_ORIG_BODY_ACTION_ATTACH = 2;

    /*  Message Original Action Types  */
    public static final int Z7_MSG_ORIG_ACTION_NONE = 0;
    /**
     * Reply and forward action codes run 0 to 4, with REPLY_AND_FORWARD as its own value rather
     * than a sum of REPLY and FORWARD.
     */
    public static final int Z7_MSG_ORIG_ACTION_REPLY = 1;
    public static final int Z7_MSG_ORIG_ACTION_REPLY_ALL = 2;
    public static final int Z7_MSG_ORIG_ACTION_FORWARD = 3;
    public static final int Z7_MSG_ORIG_ACTION_REPLY_AND_FORWARD = 4;
    
    /*  Message Follow Up Status  */
    public static final int Z7_MSG_FOLLOW_UP_STATUS_NONE = 0;
    /**
     * Z7MailFlags shifts this status into bits 8 to 15 of its serialized int, so it must stay
     * below 256.
     */
    public static final int Z7_MSG_FOLLOW_UP_STATUS_COMPLETE = 1;
    public static final int Z7_MSG_FOLLOW_UP_STATUS_FOLLOW_UP = 2;

    /*  Mail size unknown */
    public static final int Z7_MAIL_SIZE_UNKNOWN = -1;
    
    /* Mail sync settings indices */
    public static final int Z7_MAIL_SETTING_CONTEXT = 0;
    /**
     * Settings indices 0 to 3 are here and continue at 4 to 26 further down. The connection-type,
     * sync-type and sync-folder values that sit between them are setting values, not indices.
     */
    public static final int Z7_MAIL_SETTING_MAX_AGE = 1;
    public static final int Z7_MAIL_SETTING_TRUNCATION_LIMIT = 2;
    public static final int Z7_MAIL_SETTING_EMAIL_ADDRESS = 3;
    
    /**
     * These are setting values, not indices: POP is 0 and IMAP is 1, the same numbers as the
     * CONTEXT and MAX_AGE indices.
     */
    public static final int Z7_MAIL_SETTING_CONNECTION_TYPE_POP = 0;
    public static final int Z7_MAIL_SETTING_CONNECTION_TYPE_IMAP = 1;
    
    /**
     * These values choose between syncing by time window and syncing by message count.
     */
    public static final int Z7_MAIL_SETTING_SYNC_TYPE_SYNC_WINDOW = 0;
    public static final int Z7_MAIL_SETTING_SYNC_TYPE_NO_OF_MESSAGE = 1;

    /**
     * These are per-folder sync state values: off, on, or on demand.
     */
    public static final int Z7_SYNC_FOLDER_OFF = 0;
    public static final int Z7_SYNC_FOLDER_ON = 1;
    public static final int Z7_SYNC_FOLDER_ON_DEMAND = 2;
    
    /**
     * Index 4 is unrelated to the folder sync mode values 0 to 4 defined at the end of this
     * interface.
     */
    public static final int Z7_MAIL_SETTING_FOLDER_SYNC_MODE = 4;
    public static final int Z7_MAIL_SETTING_SYNC_FOLDER = 5;
    public static final int Z7_MAIL_SETTING_SIGNATURE = 6;
    public static final int Z7_MAIL_SETTING_USE_SIGNATURE = 7;
    public static final int Z7_MAIL_SETTING_SUPPORTED_CONTENT_TYPES_CLIENT = 8;
    public static final int Z7_MAIL_SETTING_SUPPORTED_CONTENT_TYPES_SERVER = 9;
    
    public static final int Z7_MAIL_SETTING_MAX_RECIPIENTS = 10;
    public static final int Z7_MAIL_SETTING_BLOCK_MAILING_LISTS = 11;
    public static final int Z7_MAIL_SETTING_BLOCK_SENDER_LIST = 12;
    
    public static final int Z7_MAIL_SETTING_CONNECTOR_SUPPORTED_SPECIAL_FOLDER_IDS = 13;
    public static final int Z7_MAIL_SETTING_CLIENT_SUPPORTED_SPECIAL_FOLDER_IDS = 14;
    
    public static final int Z7_MAIL_SETTING_TO_ONLY = 15;
    public static final int Z7_MAIL_SETTING_CONNECTOR_SUPPORTED_EXTRA_FEATURES = 16;
    public static final int Z7_MAIL_SETTING_CLIENT_SUPPORTED_EXTRA_FEATURES = 17;
    public static final int Z7_MAIL_SETTING_MAX_MAIL_LIMIT_SERVER = 18;
	public static final int Z7_MAIL_SETTING_MAX_ATTACHMENT_SIZE = 19;
    public static final int Z7_MAIL_SETTING_ACCOUNT_AWARED_EXTRA_FEATURES = 20;
    public static final int Z7_MAIL_SETTING_FOLDER_SYNC_TYPE = 21;
    public static final int Z7_MAIL_SETTING_NO_OF_MESSAGES = 22;
    public static final int Z7_MAIL_SETTING_SYNC_FOLDER_STATE = 23;
    public static final int Z7_MAIL_SETTING_SENDER_NAME = 24;
    public static final int Z7_MAIL_SETTING_NICK_NAME = 25;
    public static final int Z7_MAIL_SETTING_REPLY_TO = 26;
    
    /* Mail extra feature names */
    public static final String Z7_MAIL_EXTRA_FEATURE_SEARCH = "search";
    /**
     * Extra features are named by these strings rather than by numbers.
     */
    public static final String Z7_MAIL_EXTRA_FEATURE_IMPORTANCE = "importance";
    public static final String Z7_MAIL_EXTRA_FEATURE_FOLLOW_UP = "follow-up";
    public static final String Z7_MAIL_EXTRA_FEATURE_READ_RECEIPT = "read-receipt";
    public static final String Z7_MAIL_EXTRA_FEATURE_SENDER_NAME = "sender-name";
    public static final String Z7_MAIL_EXTRA_FEATURE_REPLY_FORWARD_FLAG = "reply_forward_flag";
    public static final String Z7_MAIL_EXTRA_FEATURE_IDENTIFICATION_FIELDS = "id-fields";
    public static final String Z7_MAIL_EXTRA_FEATURE_ASYN_ATTACHMENT = "async-attachment";
    public static final String Z7_MAIL_EXTRA_FEATURE_PURGE_FOLDER = "purge";
    public static final String Z7_MAIL_EXTRA_FEATURE_REPLY_TO = "reply-to";
    public static final String Z7_MAIL_EXTRA_FEATURE_NO_PRIORITY_FLAG = "no-priority-flag";
    public static final String Z7_MAIL_EXTRA_FEATURE_UP_SYNC = "up-sync";
    
    //
    // Sync SearchSubject, SearchSender, SearchForBoth
    //
    public final static int      Z7_MAIL_SEARCH_TYPE_SENDER     = 0x00000001;
    /**
     * These are bit flags: BOTH equals SENDER | SUBJECT (1 | 2 = 3), so test them with a bitwise
     * AND rather than equality.
     */
    public final static int      Z7_MAIL_SEARCH_TYPE_SUBJECT    = 0x00000002;
    public final static int      Z7_MAIL_SEARCH_TYPE_BOTH       = 0x00000003;
	/**
	 * Folder sync modes run 0 to 4.
	 */
	public final static int      Z7_FOLDER_SYNC_MODE_INBOX_ONLY                      = 0;
    public final static int      Z7_FOLDER_SYNC_MODE_INBOX_PLUS_SELECTED_FOLDERS     = 1;
    public final static int      Z7_FOLDER_SYNC_MODE_FULL                            = 2;
    public final static int      Z7_FOLDER_SYNC_MODE_FILE_AND_FORGET                 = 3;
    public final static int      Z7_FOLDER_SYNC_MODE_FULL_INCLUDING_SPECIAL_FOLDERS  = 4;
}
