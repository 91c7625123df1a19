/*
 * Holds an item's attributes in a map keyed by the integer constants declared here, with typed
 * getters that cast whatever value is stored under a key. Subclasses such as Folder write through
 * addItem with a key constant and read back with the matching getter, so the value type stored
 * under a key has to match the getter used later or the cast fails. The defaulting getters turn an
 * absent or null value into a caller-given default. The constants are only map keys; their numbers
 * carry no order or meaning beyond being distinct.
 */
package com.pelvitec.eas.protocol.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class SyncCollection extends SyncItem {
	// email keys
	final static protected Integer EMAIL_TO                          = 1;
	/**
	 * Every key number must be unique across all groups in this class, because all attributes of
	 * one item share a single map; two constants with the same number would overwrite each other's
	 * values.
	 */
	final static protected Integer EMAIL_DISPLAY_NAME                = 2;
	final static protected Integer EMAIL_FROM                        = 3;        
	final static protected Integer EMAIL_CC                          = 4;
	final static protected Integer EMAIL_BCC                         = 5;

	final static protected Integer EMAIL_REPLY_TO                    = 6;

	final static protected Integer EMAIL_TIMESTAMP                   = 7;
	final static protected Integer EMAIL_SUBJECT                     = 8;
	final static protected Integer EMAIL_TEXT                        = 9;
	final static protected Integer EMAIL_FLAG                        = 10;
	final static protected Integer EMAIL_MEETING_REQUEST             = 11;
	final static protected Integer EMAIL_MEETING_INFO                = 12;
	final static protected Integer EMAIL_HTML                        = 13;
	final static protected Integer EMAIL_ATTACHMENTS                 = 14;
	final static protected Integer EMAIL_LOCAL_ID                    = 15;

	// body size keys
	final static protected Integer EMAIL_MISSING_BODY_SIZE           = 16;
	final static protected Integer EMAIL_FULL_EXPECTED_BODY_SIZE     = 17;
	final static protected Integer EMAIL_EXISTING_BODY_SIZE          = 18;

	final static protected Integer EMAIL_ACTION_TYPE                 = 19;
	final static protected Integer EMAIL_ORIGINAL_MESSAGE_ID         = 20;
	final static protected Integer EMAIL_ORIGINAL_MESSAGE_HEADER     = 21;


	// flag keys
	final static protected Integer EMAIL_READ_FLAG                   = 22;
	final static protected Integer EMAIL_FAVORITE_FLAG               = 23;
	final static protected Integer EMAIL_IMPORTANCE_FLAG             = 24;

	// Folder keys
	final static protected Integer FOLDER_TYPE                       = 25;
	/**
	 * Folder stores an Integer under FOLDER_TYPE, a String under FOLDER_DISPLAY_NAME and a Boolean
	 * under FOLDER_IS_SYNCABLE, matching the getters it reads them with.
	 */
	final static protected Integer FOLDER_DISPLAY_NAME               = 26;
	final static protected Integer FOLDER_IS_SYNCABLE                = 27;

	// Event properties keys
	final static protected Integer PROPERTY_RESPONSE_REQUESTED       = 28;
	final static protected Integer PROEPRTY_INSTANCE_TYPE            = 29;
	final static protected Integer PROPERTY_TIME_ZONE                = 30;
	final static protected Integer PROPERTY_CALENDAR_UID             = 31;
	final static protected Integer PROPERTY_ORGANIZER                = 32;
	final static protected Integer PROPERTY_RECURRENC_ID             = 33;
	final static protected Integer PROPERTY_EVENT_STATUS             = 34;
	final static protected Integer PROPERTY_MEETING_STATUS           = 35;
	final static protected Integer PROPERTY_REMINDER                 = 36;
	final static protected Integer PROPERTY_DTSTAMP                  = 37;
	final static protected Integer PROPERTY_BUSY_STATUS              = 38;
	final static protected Integer PROPERTY_SUBJECT                  = 39;
	final static protected Integer PROPERTY_START_TIME               = 40;
	final static protected Integer PROPERTY_DESCRIPTION              = 41;
	final static protected Integer PROPERTY_LOCATION                 = 42;
	final static protected Integer PROPERTY_END_TIME                 = 43;
	final static protected Integer PROPERTY_ALL_DAY_EVENT            = 44;
	final static protected Integer PROPERTY_SENSITIVITY              = 45;
	final static protected Integer PROPERTY_RECURRENCE               = 46;
	final static protected Integer PROPERTY_DEVICE_INFORMATION       = 47;

	final static protected Integer PROPERTY_ATTENDEE_STATUS          = 48;

	final static protected Integer PROPERTY_EMAIL                    = 49;
	final static protected Integer PROPERTY_NAME                     = 50;
	final static protected Integer PROPERTY_TYPE                     = 51;
	final static protected Integer PROPERTY_RELATIONSHIP             = 52;

	final static protected Integer PROPERTY_REQUEST_ID               = 53;
	final static protected Integer PROPERTY_COLLECTION_ID            = 54;
	final static protected Integer PROPERTY_USER_RESPONSE            = 55;

	final static protected Integer PROPERTY_DURATION                 = 56;
	final static protected Integer PROPERTY_TIMEZONE                 = 57;
	final static protected Integer PROPERTY_ORGANIZER_NAME           = 58;
	final static protected Integer PROPERTY_ORGANIZER_EMAIL          = 59;
	final static protected Integer PROPERTY_STATUS                   = 60;
	final static protected Integer PROPERTY_SERVER_ID                = 61;
	final static protected Integer PROPERTY_CLASS                    = 62;
	final static protected Integer PROPERTY_EXCEPTION_START_TIME     = 63;
	final static protected Integer PROPERTY_DELETED                  = 64;

	/**
	 * Numbers 65, 126 and 127 are held by no key in this class, so they are free values rather
	 * than gaps that carry meaning.
	 */
	final static protected Integer PROPERTY_DEVICE_INFORMATION_STATUS= 66;
	final static protected Integer PROPERTY_EMAIL_ADDRESSES_LIST     = 67;

	// contact keys
	final static protected Integer FIRST_NAME           = 68;
	final static protected Integer LAST_NAME            = 69;
	final static protected Integer MIDDLE_NAME          = 70;
	final static protected Integer FILE_AS              = 71;
	final static protected Integer SUFFIX               = 72;
	final static protected Integer COMPANY_NAME         = 73;
	final static protected Integer JOB_TITLE            = 74;
	final static protected Integer EMAIL1_ADDRESS       = 75;
	final static protected Integer EMAIL2_ADDRESS       = 76;
	final static protected Integer EMAIL3_ADDRESS       = 77;
	final static protected Integer BUSINESS_TELEPHONE_NUMBER  = 78;
	final static protected Integer BUSINESS2_TELEPHONE_NUMBER = 79;
	final static protected Integer MMS                  = 80;
	final static protected Integer BUSINESS_FAX_NUMBER  = 81;
	final static protected Integer COMPANY_MAIN_PHONE   = 82;
	final static protected Integer HOME_FAX_NUMBER      = 83;
	final static protected Integer HOME2_TELEPHONE_NUMBER     = 84;
	final static protected Integer HOME_TELEPHONE_NUMBER = 85;
	final static protected Integer MOBILE_TELEPHONE_NUMBER = 86;
	final static protected Integer CAR_TELEPHONE_NUMBER = 87;
	final static protected Integer RADIO_TELEPHONE_NUMBER = 88;
	final static protected Integer PAGER_NUMBER = 89;
	final static protected Integer ASSISTANT_TELEPHONE_NUMBER = 90;
	final static protected Integer  IM_ADDRESS = 91;
	final static protected Integer IM_ADDRESS_2 = 92;
	final static protected Integer IM_ADDRESS_3 = 93;
	final static protected Integer BUSINESS_ADDRESS_CITY = 94;
	final static protected Integer BUSINESS_ADDRESS_COUNTRY = 95;
	final static protected Integer BUSINESS_ADDRESS_POSTAL_CODE = 96;
	final static protected Integer BUSINESS_ADDRESS_STATE = 97;
	final static protected Integer BUSINESS_ADDRESS_STREET = 98;
	final static protected Integer HOME_ADDRESS_CITY = 99;
	final static protected Integer HOME_ADDRESS_COUNTRY = 100;
	final static protected Integer HOME_ADDRESS_POSTAL_CODE = 101;
	final static protected Integer HOME_ADDRESS_STATE = 102;
	final static protected Integer HOME_ADDRESS_STREET = 103;
	final static protected Integer OTHER_ADDRESS_CITY = 104;
	final static protected Integer OTHER_ADDRESS_COUNTRY = 105;
	final static protected Integer OTHER_ADDRESS_POSTAL_CODE = 106;
	final static protected Integer OTHER_ADDRESS_STATE = 107;
	final static protected Integer OTHER_ADDRESS_STREET = 108;
	final static protected Integer YOMI_COMPANY_NAME = 109;
	final static protected Integer YOMI_FIRST_NAME = 110;
	final static protected Integer YOMI_LAST_NAME = 111;
	final static protected Integer NICKNAME = 112;
	final static protected Integer ASSISTANT_NAME = 113;
	final static protected Integer MANAGER_NAME = 114;
	final static protected Integer SPOUSE = 115;
	final static protected Integer DEPARTMENT = 116;
	final static protected Integer TITLE = 117;
	final static protected Integer OFFICE_LOCATION = 118;
	final static protected Integer CUSTOMER_ID = 119;
	final static protected Integer GOVERNMENT_ID = 120;
	final static protected Integer ACCOUNT_NAME = 121;
	final static protected Integer ANNIVERSARY = 122;
	final static protected Integer BIRTHDAY = 123;
	final static protected Integer WEBPAGE = 124;
	
	final static protected Integer PICTURE = 125;
	
	final static protected Integer NOTE = 128;
	final static protected Integer CHILDREN = 129;
	final static protected Integer CATEGORIES = 130;
	
	final static protected Integer SYNC_CLIENT_ID = 131;
	
	final static protected Integer PROPERTY_OS_LANGUAGE = 132;
	final static protected Integer PROPERTY_IMEI = 133;
	final static protected Integer PROPERTY_OS = 134;
	final static protected Integer PROPERTY_PHONE_NUMBER = 135;
	final static protected Integer PROPERTY_FRIENDLY_NAME = 136;
	final static protected Integer PROPERTY_MODEL = 137;
	
	final static protected Integer PROPERTY_DST_FLD_ID = 138;
	final static protected Integer PROPERTY_SRC_FLD_ID = 139;
	final static protected Integer PROPERTY_DST_MSG_ID = 140;
	final static protected Integer PROPERTY_SRC_MSG_ID = 141;
	final static protected Integer PROPERTY_CLIENT_ID = 142;
	final static protected Integer PROPERTY_MEETING_UID = 143;
	final static protected Integer PROPERTY_VISIBILITY = 144;
	
	final static protected Integer EMAIL_VOICE_MESSAGE = 145;
	
	
    /**
     * Each instance owns its own HashMap, created empty by this initializer before either
     * constructor body runs. Null values are allowed, so a key can be present while its getter
     * still returns null.
     */
    private Map<Integer, Object> mSyncItems = new HashMap<Integer, Object>();
    
    public SyncCollection() {
        
    }
    
    /**
     * Only the server id goes to the superclass; the attribute map still starts empty.
     */
    public SyncCollection(String serverId) {
        super(serverId);
    }
    
    /**
     * A second call with the same key replaces the earlier value; storing null keeps the key
     * present for containsKey.
     */
    public void addItem(Integer key, Object value) {
        mSyncItems.put(key, value);
    }
    
    /**
     * Returns null both for a missing key and for a key stored with null; use containsKey to tell
     * them apart.
     */
    public Object getItem(Integer key) {
        return mSyncItems.get(key);
    }
    
    public boolean containsKey(Integer key) {
        return mSyncItems.containsKey(key);
    }
    
    /**
     * Stops at the first key found, so order only affects speed; an empty array yields false, and
     * a null array throws NullPointerException in the for-each.
     */
    protected boolean containsOneOfKeys(Integer[] keys) {
        boolean oneIsPresent = false;
        
        for (Integer key : keys) {
            if (containsKey(key)) {
                oneIsPresent = true;
                break;
            }
        }
        
        return oneIsPresent;
    }
    
    /**
     * The cast fails with ClassCastException if something other than a String is stored, for
     * example an Integer set through addItem.
     */
    public String getString(Integer key) {
        return (String)mSyncItems.get(key);
    }
    
    public Integer getInt(Integer key) {
        return (Integer)getItem(key);
    }
    
    /**
     * Both a missing key and a stored null give the default: with FOLDER_TYPE unset and default 1,
     * the result is 1.
     */
    protected int getInt(Integer key, int defaultValue) {
        Integer value = getInt(key);
        return (value == null) ? defaultValue : value.intValue();
    }

    /**
     * Boxed types are not converted: addItem(key, 5) stores an Integer, and reading it back here
     * throws ClassCastException, so long values must be stored as Long (for example 5L).
     */
    public Long getLong(Integer key) {
		return (Long) getItem(key);
	}

	protected long getLong(Integer key, long defaultValue) {
        Long value = getLong(key);
		return (value == null) ? defaultValue : value.longValue();
	}

    public Boolean getBoolean(Integer key) {
        return (Boolean)getItem(key);
    }
    
    /**
     * Same defaulting as the int variant; Folder.isSyncable relies on it to supply its inbox-only
     * default when no flag is stored.
     */
    protected boolean getBoolean(Integer key, boolean defaultValue) {
        Boolean value = getBoolean(key);
        return (value == null) ? defaultValue : value.booleanValue();
    }
    
    /**
     * The containsKey check gives the same null that getItem alone returns for a missing key; a
     * key stored with null also yields null, and a non-Date value throws ClassCastException.
     */
    protected Date getDate(Integer key) {
        return containsKey(key) ? (Date)getItem(key) : null;
    }
    
    /**
     * Behaves like getDate: null for a missing or null entry, and ClassCastException for a value
     * that is not a TimeZone.
     */
    protected TimeZone getTimeZone(Integer key) {
        return containsKey(key) ? (TimeZone)getItem(key) : null;
    }
    
    /**
     * Only the superclass text plus a newline is produced; map contents are not printed, so
     * subclasses such as Folder build their own text instead of calling this.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder(200);
        builder.append(super.toString()).append('\n');
        
        return builder.toString();
    }
}
