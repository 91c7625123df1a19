package com.pelvitec.Z7.common.ping.shared;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class PingContent 
{
	/**
	 * PingSharedCommons.applyPingDBOpsBatch also uses this value to acquire the provider client,
	 * so changing it moves both the URIs and the batch target.
	 */
	public static final String AUTHORITY = "com.valrevio.Z7.PingContentProvider";

    // Content types
    // ******************************************************************************

	// HotButton apps
    public static final class HotButtonApp implements HotButtonAppColumns {

    	/**
    	 * The private constructor keeps the class a holder of constants only; each table class
    	 * below does the same.
    	 */
    	private HotButtonApp() { }
 
        public static final String PATH = "hotbuttonapp";
        
        /**
         * Built from SCHEME_CONTENT, AUTHORITY and PATH, so it ends in /hotbuttonapp.
         */
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT +
                "://" + AUTHORITY + "/" + PATH);

        /**
         * CURSOR_DIR_BASE_TYPE is vnd.android.cursor.dir, which marks a set of rows rather than
         * one row; every table here uses a directory type.
         */
        public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.seven.hotbuttonapp";
    }
    
	// HotButtons
    public static final class HotButton implements HotButtonColumns {

    	private HotButton() { }
 
        public static final String PATH = "hotbutton";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT +
                "://" + AUTHORITY + "/" + PATH);

        public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.seven.hotbutton";
    }
    
	// Ping event sources
    public static final class PingSources implements PingSourcesColumns {

    	private PingSources() { }
 
        public static final String PATH = "pingsources";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT +
                "://" + AUTHORITY + "/" + PATH);

        public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.seven.pingsources";
    }
    
	// Ping events
    public static final class PingEvents implements PingEventsColumns {

    	private PingEvents() { }
 
        public static final String PATH = "pingevents";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT +
                "://" + AUTHORITY + "/" + PATH);
        
        /**
         * Each variant below appends one segment to the pingevents path: /contacts here, then
         * /sourcekey, /id, /unread, /topn and /hasunread.
         */
        public static final Uri CONTENT_URI_UNIQUE_CONTACTS = Uri.parse(ContentResolver.SCHEME_CONTENT +
        		"://" + AUTHORITY + "/" + PATH + "/contacts");

        public static final Uri CONTENT_URI_SOURCE_KEY = Uri.parse(ContentResolver.SCHEME_CONTENT +
        		"://" + AUTHORITY + "/" + PATH + "/sourcekey");
        
        /**
         * Like the other variants, this one carries no row id; callers supply any values through
         * query arguments.
         */
        public static final Uri CONTENT_URI_CONTACT_ID = Uri.parse(ContentResolver.SCHEME_CONTENT +
        		"://" + AUTHORITY + "/" + PATH + "/id");
        
        public static final Uri CONTENT_URI_UNREAD = Uri.parse(ContentResolver.SCHEME_CONTENT +
        		"://" + AUTHORITY + "/" + PATH + "/unread");
        
        public static final Uri CONTENT_URI_TOP_N = Uri.parse(ContentResolver.SCHEME_CONTENT +
        		"://" + AUTHORITY + "/" + PATH + "/topn");

        public static final Uri CONTENT_URI_HAS_UNREAD = Uri.parse(ContentResolver.SCHEME_CONTENT +
        		"://" + AUTHORITY + "/" + PATH + "/hasunread");
        
        public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.seven.pingevents";
    }
    
    
	// Ping contacts
    public static final class PingContacts implements PingContactsColumns {

    	private PingContacts() { }
 
        public static final String PATH = "pingcontacts";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT +
                "://" + AUTHORITY + "/" + PATH);
        
        /**
         * Follows the PingEvents pattern: /contactid here and /deleteall below are extra segments
         * on the pingcontacts path.
         */
        public static final Uri CONTENT_URI_CONTACT_ID = Uri.parse(ContentResolver.SCHEME_CONTENT +
        		"://" + AUTHORITY + "/" + PATH + "/contactid");
        
        public static final Uri CONTENT_URI_DELETE_ALL = Uri.parse(ContentResolver.SCHEME_CONTENT +
        		"://" + AUTHORITY + "/" + PATH + "/deleteall");

        public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.seven.pingcontacts";
    }
    
    /**
     * Its column names match PingConstants.PING_SERVICES_PROJECTION and the svc_ selections
     * defined there.
     */
    public static final class PingServices implements PingServiceColumns {
    	private PingServices() { }
    	 
        public static final String PATH = "pingservices";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT +
                "://" + AUTHORITY + "/" + PATH);

        public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.seven.pingservices";

    }
    
    // Internal Definitions
    // ******************************************************************************

	// Ping contact fields
    public interface PingContactsColumns extends BaseColumns {
        /**
         * contact_id and display_name are the two columns of
         * PingConstants.PING_CONTACT_DISPLAY_NAME_PROJECTION.
         */
        public static final String CONTACT_ID = "contact_id";
        public static final String CRC = "crc";
        public static final String LOOKUP_KEY = "lookup_key";
        public static final String RELEVANCE = "relevance";
        public static final String RELEVANCE_STATE = "relevance_state";
        public static final String DISPLAY_NAME = "display_name";
        public static final String FAVORITE = "favorite";
        public static final String SUBSCRIBED = "subscribed";
        public static final String CHAT_STATUS = "chat_status";
        public static final String SOURCE_RELATED_CRC = "source_related_crc";
    }
    
	// Ping event sources fields
    public interface PingSourcesColumns extends BaseColumns {
        // Short name of source
        public static final String SOURCE_IDSTR = "source_idstr";
        public static final String LAST_EVENT_DATE = "last_event_date";
    }

	// Ping events fields
    public interface PingEventsColumns extends BaseColumns {
    	public static final String FK_CONTACT_ID = "fk_contact_id";
    	public static final String FK_SOURCE_ID = "fk_source_id";
        public static final String SERVICE = "service";
        public static final String MESSAGE = "message";
        public static final String DATA1 = "data1";
        public static final String SOURCE_KEY = "source_key";
        public static final String ACKNOWLEDGED = "acknowledged";
        public static final String DATE = "date";
        public static final String SERVICE_TYPE = "service_type";
    }

    // HotButton fields
    public interface HotButtonColumns extends BaseColumns {
        /**
         * The hot button and hot button app tables both use the column name app_id.
         */
        public static final String APP_ID = "app_id";
        public static final String TITLE = "title";
        public static final String MESSAGE = "message";
        public static final String ICON_LINK = "icon_link";
        public static final String ICON_LOCAL_PATH = "icon_local_path";
        public static final String DATE_RECEIVED = "date_received";
        public static final String DOWNLOAD_ATTEMPTS = "download_attempts";
        public static final String ACTION = "action";
        public static final String NOTIFICATION_KEY = "notification_key";
    }

	/**
	 * Declares only SERVICE_ID and SERVICE_STATUS; _id comes from BaseColumns, and it is the
	 * column that PingConstants.PING_SVC_ID_WHERE matches.
	 */
	public interface PingServiceColumns extends BaseColumns {
        public static final String SERVICE_ID = "svc_id";
        public static final String SERVICE_STATUS = "svc_status";
    }
    
    // HotButton app fields
    public interface HotButtonAppColumns extends BaseColumns {
        public static final String APP_ID = "app_id";
        public static final String APP_NAME = "app_name";
        public static final String PRIORITY = "priority";
        /**
         * The column is named hb_status, not status.
         */
        public static final String STATUS = "hb_status";
    }
}
