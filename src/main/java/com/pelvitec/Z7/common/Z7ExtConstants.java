package com.pelvitec.Z7.common;

/**
 * Holder of the Z7Constants field ids: the int keys of the values in a FeedEntry (sync items, mail,
 * calendar, contacts, IM, policy and settings fields). Each key is distinct, grouped in blocks.
 */
public class Z7ExtConstants
{
    private Z7ExtConstants() { }

    public static class Z7Constants
    {
        protected Z7Constants() { }

        // Whole-feed keys: the failure of a request, the contact list of a search result and the
        // meeting request data of a mail.
        public static final int FAILURE = 900;
        public static final int CONTACT_ITEMS = 901;
        public static final int MEETING_REQUEST = Z7Constants.Z7_KEY_MAIL_MEETING_DATA;

        public static final int Z7_KEY_SYNC_ATTACHMENT_CHECKSUM = 1000;
        public static final int Z7_KEY_SYNC_ATTACHMENT_DATA = 1001;
        public static final int Z7_KEY_SYNC_ATTACHMENT_DATA_INFO = 1002;
        public static final int Z7_KEY_SYNC_ATTACHMENT_DATA_STREAM = 1003;
        public static final int Z7_KEY_SYNC_ATTACHMENT_DISPLAY_NAME = 1004;
        public static final int Z7_KEY_SYNC_ATTACHMENT_ENCODING = 1005;
        public static final int Z7_KEY_SYNC_ATTACHMENT_IS_COMPRESSED = 1006;
        public static final int Z7_KEY_SYNC_ATTACHMENT_IS_ENCRYPTED = 1007;
        public static final int Z7_KEY_SYNC_ATTACHMENT_KEY = 1008;
        public static final int Z7_KEY_SYNC_ATTACHMENT_LIST = 1009;
        public static final int Z7_KEY_SYNC_CONTENT_CAN_DOWNLOAD = 1010;
        public static final int Z7_KEY_SYNC_CONTENT_ID = 1011;
        public static final int Z7_KEY_SYNC_CONTENT_LOCATION = 1012;
        public static final int Z7_KEY_SYNC_CONTENT_TYPE = 1013;
        public static final int Z7_KEY_SYNC_CONTENT_URI = 1014;
        public static final int Z7_KEY_SYNC_DATA_FLAGS = 1015;
        public static final int Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT = 1016;
        public static final int Z7_KEY_SYNC_DATA_TYPE = 1017;
        public static final int Z7_KEY_SYNC_DESCRIPTION = 1018;
        public static final int Z7_KEY_SYNC_FILENAME = 1019;
        public static final int Z7_KEY_SYNC_FOLDER_NAME = 1020;
        public static final int Z7_KEY_SYNC_ID = 1021;
        public static final int Z7_KEY_SYNC_IS_DOWNLOADED = 1022;
        public static final int Z7_KEY_SYNC_IS_RESPONSE_END = 1023;
        public static final int Z7_KEY_SYNC_ITEM_DATA = 1024;
        public static final int Z7_KEY_SYNC_ITEM_LIST = 1025;
        public static final int Z7_KEY_SYNC_ITEM_RESULT = 1026;
        public static final int Z7_KEY_SYNC_LOCAL_CHANGE_COUNT = 1027;
        public static final int Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START = 1028;
        public static final int Z7_KEY_SYNC_LOCAL_DATA = 1029;
        public static final int Z7_KEY_SYNC_NATIVE_ID = 1030;
        public static final int Z7_KEY_SYNC_NOTIFY_ITEM_LIST = 1031;
        public static final int Z7_KEY_SYNC_PACKAGE_FLAGS = 1032;
        public static final int Z7_KEY_SYNC_PACKAGE_TYPE = 1033;
        public static final int Z7_KEY_SYNC_PARENT_FOLDER_ID = 1034;
        public static final int Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE = 1035;
        public static final int Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT = 1036;
        public static final int Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE = 1037;
        public static final int Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT = 1038;
        public static final int Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX = 1039;
        public static final int Z7_KEY_SYNC_PARTIAL_DATA_START_POS = 1040;
        public static final int Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE = 1041;
        public static final int Z7_KEY_SYNC_REMAINING_ITEM_COUNT = 1042;
        public static final int Z7_KEY_SYNC_REMOTE_CHANGE_COUNT = 1043;
        public static final int Z7_KEY_SYNC_REQUEST_ID = 1044;
        public static final int Z7_KEY_SYNC_SESSION_ID = 1045;
        public static final int Z7_KEY_SYNC_TRANSACTION_ID = 1046;
        public static final int Z7_KEY_SYNC_TX_LOG_ERROR = 1047;
        public static final int Z7_KEY_SYNC_TX_LOG_ITEM = 1048;
        public static final int Z7_KEY_SYNC_TX_LOG_ITEM_STATE = 1049;
        public static final int Z7_KEY_SYNC_UPDATED_AFTER_ERRORS = 1050;
        public static final int Z7_KEY_SYNC_UPDATE_FLAGS = 1051;
        public static final int Z7_KEY_SYNC_UPDATE_PRIORITY = 1052;
        public static final int Z7_KEY_SYNC_UPDATE_TYPE = 1053;
        public static final int Z7_KEY_SYNC_VERSION = 1054;

        public static final int Z7_KEY_MAIL_ADDRESS = 1200;
        public static final int Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME = 1201;
        public static final int Z7_KEY_MAIL_ADDRESS_ID = 1202;
        public static final int Z7_KEY_MAIL_ADDRESS_TYPE = 1203;
        public static final int Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES = 1204;
        public static final int Z7_KEY_MAIL_BASE = 1205;
        public static final int Z7_KEY_MAIL_BODY = 1206;
        public static final int Z7_KEY_MAIL_BODY_INFO = 1207;
        public static final int Z7_KEY_MAIL_CONTENT_TYPE = 1208;
        public static final int Z7_KEY_MAIL_DELIVERY_TIME = 1209;
        public static final int Z7_KEY_MAIL_FOLLOW_UP_STATUS = 1210;
        public static final int Z7_KEY_MAIL_IMPORTANCE = 1211;
        public static final int Z7_KEY_MAIL_IS_ENCODING_UNKNOWN = 1212;
        public static final int Z7_KEY_MAIL_MEETING_DATA = 1213;
        public static final int Z7_KEY_MAIL_MESSAGE_TYPE = 1214;
        public static final int Z7_KEY_MAIL_OMIT_READ_RECEIPT = 1215;
        public static final int Z7_KEY_MAIL_ORIGINAL_MSG_ACTION = 1216;
        public static final int Z7_KEY_MAIL_ORIGINAL_MSG_ID = 1217;
        public static final int Z7_KEY_MAIL_READ_RECEIPT_PENDING = 1218;
        public static final int Z7_KEY_MAIL_RECIPIENT_BCC = 1219;
        public static final int Z7_KEY_MAIL_RECIPIENT_CC = 1220;
        public static final int Z7_KEY_MAIL_RECIPIENT_INFO_ALL = 1221;
        public static final int Z7_KEY_MAIL_RECIPIENT_INFO_BCC = 1222;
        public static final int Z7_KEY_MAIL_RECIPIENT_INFO_CC = 1223;
        public static final int Z7_KEY_MAIL_RECIPIENT_INFO_TO = 1224;
        public static final int Z7_KEY_MAIL_RECIPIENT_TO = 1225;
        public static final int Z7_KEY_MAIL_REPLY_TO_LIST = 1226;
        public static final int Z7_KEY_MAIL_SENDER = 1227;
        public static final int Z7_KEY_MAIL_SENT_TIME = 1228;
        public static final int Z7_KEY_MAIL_SUBJECT = 1229;
        public static final int Z7_KEY_MAIL_UID = 1230;
        public static final int Z7_KEY_MAIL_UNREAD = 1231;

        public static final int Z7_KEY_CALENDAR_ALL_DAY = 1400;
        public static final int Z7_KEY_CALENDAR_ANNIVERSARY = 1401;
        public static final int Z7_KEY_CALENDAR_ATTENDEES = 1402;
        public static final int Z7_KEY_CALENDAR_ATTENDEE_INFO = 1403;
        public static final int Z7_KEY_CALENDAR_BUSY_TYPE = 1404;
        public static final int Z7_KEY_CALENDAR_CATEGORIES = 1405;
        public static final int Z7_KEY_CALENDAR_CLASS = 1406;
        public static final int Z7_KEY_CALENDAR_COLOR_ID = 1407;
        public static final int Z7_KEY_CALENDAR_CRITICAL_TIME = 1408;
        public static final int Z7_KEY_CALENDAR_DATE_TIME_STAMP = 1409;
        public static final int Z7_KEY_CALENDAR_DELETED_OCCURRENCES = 1410;
        public static final int Z7_KEY_CALENDAR_DESCRIPTION = 1411;
        public static final int Z7_KEY_CALENDAR_DESCRIPTION_INFO = 1412;
        public static final int Z7_KEY_CALENDAR_END_TIME = 1413;
        public static final int Z7_KEY_CALENDAR_EXCEPTIONS = 1414;
        public static final int Z7_KEY_CALENDAR_GLOBAL_MEETING_ID = 1415;
        public static final int Z7_KEY_CALENDAR_LOCATION = 1416;
        public static final int Z7_KEY_CALENDAR_MEETING_STATUS = 1417;
        public static final int Z7_KEY_CALENDAR_ORGANIZER = 1418;
        public static final int Z7_KEY_CALENDAR_PART_DISPLAY_NAME = 1419;
        public static final int Z7_KEY_CALENDAR_PART_EMAIL_ADDRESS = 1420;
        public static final int Z7_KEY_CALENDAR_PART_ROLE = 1421;
        public static final int Z7_KEY_CALENDAR_PART_STATUS = 1422;
        public static final int Z7_KEY_CALENDAR_PART_TYPE = 1423;
        public static final int Z7_KEY_CALENDAR_PRIORITY = 1424;
        public static final int Z7_KEY_CALENDAR_RECURRENCE_DATES = 1425;
        public static final int Z7_KEY_CALENDAR_RECURRENCE_ID = 1426;
        public static final int Z7_KEY_CALENDAR_RECURRENCE_RULE = 1427;
        public static final int Z7_KEY_CALENDAR_RECURRING = 1428;
        public static final int Z7_KEY_CALENDAR_REMINDER = 1429;
        public static final int Z7_KEY_CALENDAR_REMINDER_MINUTES = 1430;
        public static final int Z7_KEY_CALENDAR_RRULE_BY_MONTH = 1431;
        public static final int Z7_KEY_CALENDAR_RRULE_BY_MONTH_DAY = 1432;
        public static final int Z7_KEY_CALENDAR_RRULE_COUNT = 1433;
        public static final int Z7_KEY_CALENDAR_RRULE_DAY_INSTANCE = 1434;
        public static final int Z7_KEY_CALENDAR_RRULE_DOW_MASK = 1435;
        public static final int Z7_KEY_CALENDAR_RRULE_FIRST_DAY_OF_WEEK = 1436;
        public static final int Z7_KEY_CALENDAR_RRULE_FREQUENCY = 1437;
        public static final int Z7_KEY_CALENDAR_RRULE_INTERVAL = 1438;
        public static final int Z7_KEY_CALENDAR_RRULE_UNTIL = 1439;
        public static final int Z7_KEY_CALENDAR_START_TIME = 1440;
        public static final int Z7_KEY_CALENDAR_STATUS = 1441;
        public static final int Z7_KEY_CALENDAR_SUMMARY = 1442;
        public static final int Z7_KEY_CALENDAR_TIME_ZONE = 1443;

        public static final int Z7_KEY_CONTACTS_EMAIL = 1600;
        public static final int Z7_KEY_CONTACTS_FN = 1601;
        public static final int Z7_KEY_CONTACTS_REQUEST_PERSONAL_CONTACTS = 1602;
        public static final int Z7_KEY_CONTACTS_REQUEST_RESULT_COUNT = 1603;
        public static final int Z7_KEY_CONTACTS_REQUEST_RESULT_FIELDS = 1604;
        public static final int Z7_KEY_CONTACTS_REQUEST_SEARCH_STRING = 1605;
        public static final int Z7_KEY_CONTACTS_REQUEST_START_INDEX = 1606;
        public static final int Z7_KEY_CONTACTS_TEL = 1607;

        public static final int Z7_KEY_IM_FILE_TRANSFER_FILELIST = 1700;
        public static final int Z7_KEY_IM_FILE_TRANSFER_SESSION_ID = 1701;
        public static final int Z7_KEY_IM_FROM_RESOURCE = 1702;
        public static final int Z7_KEY_IM_FROM_USER_ID = 1703;
        public static final int Z7_KEY_IM_INVITE_OUT_BAND = 1704;
        public static final int Z7_KEY_IM_TIMESTAMP = 1705;
        public static final int Z7_KEY_IM_TO_RESOURCE = 1706;
        public static final int Z7_KEY_IM_TO_USER_ID = 1707;
        public static final int Z7_KEY_IM_USER_ID = 1708;

        public static final int Z7_KEY_PM_POLICY_LIST = 1800;
        public static final int Z7_KEY_PM_POLICY_NAME = 1801;
        public static final int Z7_KEY_PM_POLICY_VALUE = 1802;
        public static final int Z7_KEY_PM_PROFILE_APPS = 1803;
        public static final int Z7_KEY_PM_PROFILE_NAME = 1804;

        public static final int Z7_KEY_CONFIG_STORE_PWD_ON_DEVICE = 1900;

        public static final int Z7_KEY_SETTINGS_ISP_PASSWORD = 1950;
    }
}
