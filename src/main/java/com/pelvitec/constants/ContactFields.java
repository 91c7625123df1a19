package com.pelvitec.constants;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.provisioning.TransportAddress;

/**
 * The int keys of the fields of the FeedEntry records (mail, sync items, calendar, contacts, IM,
 * account settings, search). Keys that the older layer names in Z7ExtConstants.Z7Constants are
 * the same numbers, so records read the same through either layer; the mail properties all lie
 * at or above PROP_MAIL_BASE. Z7Base adds nothing to this class.
 */
public class ContactFields {

    protected ContactFields() {
    }

    public static final int ACCOUNT_TYPE = 3000;
    public static final int ALLOW_INSECURE = 3001;
    /** The size of the data an upload holds ready: the full size the uploader puts in its id. */
    public static final int AN_DATA_READY = 3040;
    public static final int AN_IAS_SUBSCRIBER = 3003;
    public static final int AN_QUERY_COUNT = 3004;
    public static final int AN_QUERY_FILTER = 3005;
    public static final int AN_QUERY_FLAG = 3006;
    public static final int AN_QUERY_OFFSET = 3007;
    public static final int AN_SEARCH_STRING = 3008;
    public static final int AN_SORT_FIELDS_1 = 3009;
    public static final int AN_SORT_FIELDS_2 = 3010;
    public static final int AN_SORT_FIELDS_3 = 3011;
    public static final int ATTACHMENTS = 3012;
    public static final int ATTENDEES = Z7Constants.Z7_KEY_CALENDAR_ATTENDEES;
    public static final int ATTR_LOCATION = 3014;
    public static final int ATTR_PRODUCT = 3015;
    public static final int AUTH_METHOD = 3016;
    public static final int AUTO_CONFIG = 3017;
    public static final int AVATAR_HASH = 3018;
    public static final int BINARY_PAYLOAD = 3019;
    public static final int BODY = 3020;
    public static final int BODY_TYPE = 3021;
    public static final int CALENDAR_ALL_DAY = Z7Constants.Z7_KEY_CALENDAR_ALL_DAY;
    public static final int CALENDAR_ATTENDEES = Z7Constants.Z7_KEY_CALENDAR_ATTENDEES;
    public static final int CALENDAR_BODY = Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION;
    public static final int CALENDAR_BUSY_STATUS = Z7Constants.Z7_KEY_CALENDAR_BUSY_TYPE;
    public static final int CALENDAR_CATEGORY = Z7Constants.Z7_KEY_CALENDAR_CATEGORIES;
    public static final int CALENDAR_CHILDREN = 3022;
    public static final int CALENDAR_DELETED_DATES = Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES;
    public static final int CALENDAR_END_TIME = Z7Constants.Z7_KEY_CALENDAR_END_TIME;
    public static final int CALENDAR_EXCEPTIONS = Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS;
    public static final int CALENDAR_ITEM = 3023;
    public static final int CALENDAR_LAST_MODIFIED = Z7Constants.Z7_KEY_CALENDAR_DATE_TIME_STAMP;
    public static final int CALENDAR_LOCATION = Z7Constants.Z7_KEY_CALENDAR_LOCATION;
    public static final int CALENDAR_MEETING_STATUS = Z7Constants.Z7_KEY_CALENDAR_MEETING_STATUS;
    public static final int CALENDAR_ORGANIZER = Z7Constants.Z7_KEY_CALENDAR_ORGANIZER;
    public static final int CALENDAR_PRIVATE = 3024;
    public static final int CALENDAR_RECURRENCE = Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_RULE;
    public static final int CALENDAR_REMINDER_MINUTES = Z7Constants.Z7_KEY_CALENDAR_REMINDER_MINUTES;
    public static final int CALENDAR_REMINDER_SET = Z7Constants.Z7_KEY_CALENDAR_REMINDER;
    public static final int CALENDAR_RESPONSE_STATUS = Z7Constants.Z7_KEY_CALENDAR_STATUS;
    public static final int CALENDAR_SENSITIVITY = Z7Constants.Z7_KEY_CALENDAR_CLASS;
    public static final int CALENDAR_START_TIME = Z7Constants.Z7_KEY_CALENDAR_START_TIME;
    public static final int CALENDAR_SUBJECT = Z7Constants.Z7_KEY_CALENDAR_SUMMARY;
    public static final int CALENDAR_SYNC_TIME = 3025;
    public static final int CALENDAR_TIMEZONE = Z7Constants.Z7_KEY_CALENDAR_TIME_ZONE;
    public static final int CALENDAR_UID = Z7Constants.Z7_KEY_CALENDAR_GLOBAL_MEETING_ID;
    public static final int CC = 3026;
    public static final int COMPARE_SKIP_KEY = 3027;
    public static final int CONTACTS = 3028;
    public static final int CONTENT_SIZE = 3029;
    public static final int CONTENT_TYPE = 3030;
    public static final int DATE = 3031;
    public static final int DESCRIPTION = 3032;
    public static final int DISPLAY_NAME = 3033;
    public static final int EMAIL_ADDRESS = 12;
    public static final int ESTIMATED_SIZE = 3034;
    public static final int FEED_LINK = 3035;
    public static final int FEED_TITLE = 3036;
    public static final int FILE_NAME = 3037;
    public static final int FLAGS = 3038;
    public static final int FROM = 3039;
    public static final int FULL_SIZE = 3040;
    public static final int IAS_FOLDER_KEYS = 3041;
    public static final int IM_MESSAGE_BODY = 3042;
    public static final int INCOMING_AUTH_TYPE = 3043;
    public static final int INCOMING_PORT = 3044;
    public static final int INCOMING_SERVER = 3045;
    public static final int INCOMING_SSL = 3046;
    public static final int INVALID_FIELD = -1;
    public static final int ITEM_ID = 3048;
    public static final int KEY_ATTACHMENT_NAME = 3049;
    public static final int KEY_ESTIMATED_SIZE = 3050;
    public static final int KEY_FULL_SIZE = 3051;
    public static final int KEY_MAIL_ADDRESS = Z7Constants.Z7_KEY_MAIL_ADDRESS;
    public static final int KEY_MAIL_ADDRESS_DISPLAY_NAME = Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME;
    public static final int KEY_MAIL_ADDRESS_ID = Z7Constants.Z7_KEY_MAIL_ADDRESS_ID;
    public static final int KEY_MAIL_ADDRESS_TYPE = Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE;
    public static final int KEY_MAIL_AVAILABLE_CONTENT_TYPES = Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES;
    public static final int KEY_MAIL_BODY = Z7Constants.Z7_KEY_MAIL_BODY;
    public static final int KEY_MAIL_BODY_INFO = Z7Constants.Z7_KEY_MAIL_BODY_INFO;
    public static final int KEY_MAIL_CONTENT_TYPE = Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE;
    public static final int KEY_MAIL_DELIVERY_RECEIPT = Z7Constants.Z7_KEY_MAIL_OMIT_READ_RECEIPT;
    public static final int KEY_MAIL_DELIVERY_TIME = Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME;
    public static final int KEY_MAIL_FLAGS = Z7Constants.Z7_KEY_MAIL_MESSAGE_TYPE;
    public static final int KEY_MAIL_IMPORTANCE = Z7Constants.Z7_KEY_MAIL_IMPORTANCE;
    public static final int KEY_MAIL_MSG_OPTION = ContactFields.PROP_MSG_OPTION;
    public static final int KEY_MAIL_ORIGINAL_MSG_ACTION = Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION;
    public static final int KEY_MAIL_ORIGINAL_MSG_ID = Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID;
    public static final int KEY_MAIL_READ_RECEIPT = Z7Constants.Z7_KEY_MAIL_READ_RECEIPT_PENDING;
    public static final int KEY_MAIL_RECIPIENT_BCC = Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC;
    public static final int KEY_MAIL_RECIPIENT_CC = Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC;
    public static final int KEY_MAIL_RECIPIENT_INFO_ALL = Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_ALL;
    public static final int KEY_MAIL_RECIPIENT_INFO_BCC = Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_BCC;
    public static final int KEY_MAIL_RECIPIENT_INFO_CC = Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_CC;
    public static final int KEY_MAIL_RECIPIENT_INFO_LIST = 3053;
    public static final int KEY_MAIL_RECIPIENT_INFO_TO = Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_TO;
    public static final int KEY_MAIL_RECIPIENT_TO = Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO;
    public static final int KEY_MAIL_SENDER = Z7Constants.Z7_KEY_MAIL_SENDER;
    public static final int KEY_MAIL_SENT_TIME = Z7Constants.Z7_KEY_MAIL_SENT_TIME;
    public static final int KEY_MAIL_SUBJECT = Z7Constants.Z7_KEY_MAIL_SUBJECT;
    public static final int KEY_MAIL_UID = Z7Constants.Z7_KEY_MAIL_UID;
    public static final int KEY_MAIL_UNREAD = Z7Constants.Z7_KEY_MAIL_UNREAD;
    public static final int KEY_OWNER_FLAG = 3054;
    public static final int KEY_SIZE_HINT = 3055;
    public static final int KEY_SYNC_ATTACHMENT_LIST = Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST;
    public static final int KEY_SYNC_DATA_FLAGS = Z7Constants.Z7_KEY_SYNC_DATA_FLAGS;
    public static final int KEY_SYNC_DATA_TYPE = Z7Constants.Z7_KEY_SYNC_DATA_TYPE;
    public static final int KEY_SYNC_EXCLUDED_DATA = 3056;
    public static final int KEY_SYNC_ID = Z7Constants.Z7_KEY_SYNC_ID;
    public static final int KEY_SYNC_IS_RESPONSE_END = Z7Constants.Z7_KEY_SYNC_IS_RESPONSE_END;
    public static final int KEY_SYNC_ITEM_DATA = Z7Constants.Z7_KEY_SYNC_ITEM_DATA;
    public static final int KEY_SYNC_ITEM_RESULT = Z7Constants.Z7_KEY_SYNC_ITEM_RESULT;
    public static final int KEY_SYNC_KEY = 3057;
    public static final int KEY_SYNC_LOCAL_CHANGE_COUNT = Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT;
    public static final int KEY_SYNC_LOCAL_CHANGE_COUNT_START = Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START;
    public static final int KEY_SYNC_PARENT_FOLDER_ID = Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID;
    public static final int KEY_SYNC_REMOTE_CHANGE_COUNT = Z7Constants.Z7_KEY_SYNC_REMOTE_CHANGE_COUNT;
    public static final int KEY_SYNC_REQUEST_ID = Z7Constants.Z7_KEY_SYNC_REQUEST_ID;
    public static final int KEY_SYNC_RESULT_ITEM = 3058;
    public static final int KEY_SYNC_UPDATED_AFTER_ERRORS = Z7Constants.Z7_KEY_SYNC_UPDATED_AFTER_ERRORS;
    public static final int KEY_SYNC_UPDATE_FLAGS = Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS;
    public static final int KEY_SYNC_UPDATE_PRIORITY = Z7Constants.Z7_KEY_SYNC_UPDATE_PRIORITY;
    public static final int KEY_SYNC_UPDATE_TYPE = Z7Constants.Z7_KEY_SYNC_UPDATE_TYPE;
    public static final int KEY_TEXT = 3059;
    public static final int LABEL = 3060;
    public static final int LAST_MODIFIED = 3061;
    public static final int LAST_SEEN = 3062;
    public static final int LOCAL_ID = 3063;
    public static final int LOCATION = 3064;
    public static final int LOGIN_EMAIL = 3065;
    public static final int LOG_ITEM = 3066;
    public static final int LOG_STATE = 3067;
    public static final int MESSAGE_RECEIPT_KEY = 3068;
    public static final int MESSAGE_ROUTE_KEY = 3069;
    public static final int MESSAGE_SESSION_KEY = 3070;
    public static final int MESSAGE_THREAD_KEY = 3071;
    public static final int MOOD = 3072;
    public static final int NOTIFICATIONS_ENABLED = 3073;
    public static final int OUTGOING_AUTH = 3074;
    public static final int OUTGOING_PASSWORD = 3075;
    public static final int OUTGOING_PORT = 3076;
    public static final int OUTGOING_SERVER = 3077;
    public static final int OUTGOING_SSL = 3078;
    public static final int OUTGOING_USERNAME = 3079;
    public static final int PASSWORD = 15;
    public static final int PENDING_REQUEST_KEY = 3080;
    public static final int PRESENCE = 3081;
    public static final int PROP_ATTACHMENT_URI = 1240;
    public static final int PROP_BCC = Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC;
    public static final int PROP_BODY = Z7Constants.Z7_KEY_MAIL_BODY;
    public static final int PROP_BODY_INFO = Z7Constants.Z7_KEY_MAIL_BODY_INFO;
    public static final int PROP_CALENDAR_ITEM = CALENDAR_ITEM;
    public static final int PROP_CC = Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC;
    public static final int PROP_CHANGE_MARKER = 1242;
    public static final int PROP_CONTENT_TYPE = Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE;
    public static final int PROP_DELIVERY_RECEIPT = Z7Constants.Z7_KEY_MAIL_OMIT_READ_RECEIPT;
    public static final int PROP_DELIVERY_TIME = Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME;
    public static final int PROP_FOLDER_ID = Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID;
    public static final int PROP_FROM = Z7Constants.Z7_KEY_MAIL_SENDER;
    public static final int PROP_IMPORTANCE = Z7Constants.Z7_KEY_MAIL_IMPORTANCE;
    public static final int PROP_MAIL_BASE = Z7Constants.Z7_KEY_MAIL_ADDRESS;
    public static final int PROP_MEETING_REQUEST = Z7Constants.Z7_KEY_MAIL_MEETING_DATA;
    public static final int PROP_MESSAGE_TYPE = Z7Constants.Z7_KEY_MAIL_MESSAGE_TYPE;
    public static final int PROP_MSG_OPTION = 1244;
    public static final int PROP_NATIVE_EMAIL_ID = Z7Constants.Z7_KEY_MAIL_UID;
    public static final int PROP_ORG_ACTION = 1245;
    public static final int PROP_ORIGINAL_MSG_ACTION = Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION;
    public static final int PROP_ORIGINAL_MSG_ID = Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID;
    public static final int PROP_READ_RECEIPT = Z7Constants.Z7_KEY_MAIL_READ_RECEIPT_PENDING;
    public static final int PROP_REPLY_TO = Z7Constants.Z7_KEY_MAIL_REPLY_TO_LIST;
    public static final int PROP_SUBJECT = Z7Constants.Z7_KEY_MAIL_SUBJECT;
    public static final int PROP_TO = Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO;
    public static final int PROP_UNK_ENCODING = Z7Constants.Z7_KEY_MAIL_IS_ENCODING_UNKNOWN;
    public static final int PROP_UNREAD = Z7Constants.Z7_KEY_MAIL_UNREAD;
    public static final int PROP_UNUSED_ID = 1246;
    public static final int PUSH_MESSAGE_LIST = 3082;
    public static final int READ = 3083;
    public static final int RECEIVED = 3084;
    public static final int REMEMBER_PASSWORD = 3085;
    public static final int RESOURCE_MAP_KEY = 3086;
    public static final int SERVER_PORT = 3087;
    public static final int SERVICE_DESCRIPTOR = 3088;
    public static final int SERVICE_KEY = 3089;
    public static final int SMTP_PORT = 3090;
    public static final int SOUNDS_ENABLED = 3091;
    public static final int STATUS_MESSAGE = 3092;
    public static final int STATUS_TEXT = 3093;
    public static final int SUBJECT = 3094;
    public static final int SYNC_CALENDAR = 3095;
    public static final int SYNC_CONTACTS = 3096;
    public static final int SYNC_ITEM = 3097;
    public static final int SYNC_ITEM_KEY = 3098;
    public static final int SYNC_STATE = 3099;
    public static final int TEXT_PAYLOAD = 3100;
    public static final int TO = 3101;
    public static final int TYPING_ENABLED = 3102;
    public static final int USERNAME = 20;
    public static final int USE_SSL = 3103;
    public static final int USE_TLS = 3104;
    public static final int VERIFY_CERT = 3105;

    /**
     * The placeholder source address (no brand, no device) that stands for the account's own
     * address.
     */
    public static boolean isSourceAddress(TransportAddress address) {
        return address != null && address.getBrand() == 0 && address.getDeviceId() == 0;
    }

    /**
     * An address of the relay itself (no device part); null stands for the relay too, as the
     * registration asks for the relay's profile without an address.
     */
    public static boolean isRelayAddress(TransportAddress address) {
        return address == null || address.getDeviceId() == 0;
    }
}
