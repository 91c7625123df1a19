/*
 * Gathers the constants the ping classes share: intent actions, package and service names,
 * preference keys, SQL selections and projections, the source-key layout, service names and chat
 * status codes. Several selections and projections name the same columns as PingContent's column
 * interfaces, and PingSharedCommons reads the chat-account projection by column position.
 */
package com.pelvitec.Z7.common.ping.shared;

public class PingConstants {

	public interface PingActions {
		public static final String ACTION_PING_HOME_SCREEN = "com.valrevio.Z7ml.HOME_SCREEN";
	}
	
	/**
	 * getPingChatAccountId compares each chat account's name_id with this value to find the ping
	 * account.
	 */
	public static final String PING_CONNECTOR_STR = "mylife";
	/**
	 * Separates the parts of a source key, and SourceKeyConstants gives each part's index after a
	 * split: for an IM key "a::b::c", a is the account id, b the sender and c the chat id.
	 */
	public static final String SK_DELIM = "::";
	public static final String PING_IM_SUFFIX = "@pelvitec.com";
	public static final String FACEBOOK_IM_SUFFIX = "@chat.facebook.com";

	public static final String PING_PACKAGE_NAME = "ping_package_name";	
	public static final String PING_PROVISION_USERNAME = "ping_provision_phone_number";
	public static final String PING_PROVISION_PAYLOAD = "ping_provision_payload";
	public static final String PING_CHECK_SUBSCRIPTIONS = "ping_check_subscriptions";	
	public static final String PING_ACCOUNT_NAME = "Ping®";

	/**
	 * HotButton grouping name for GUI
	 */
	public static final String PUSH_ICONS_SVC_DESC = "HotButtons";

	public static final String PING_ENGINE_PACKAGE = "com.valrevio.Z7";
	public static final String PING_SERVICE_CLASS = "com.valrevio.Z7.servicebundle.ping.PingCentralService";

	/** The intent for starting the Ping engine. */
	public static final String PING_SERVICE_INTENT = "com.valrevio.Z7.service.PING";
	
	/** The intent for starting the Z7 service. */
	public static final String Z7_SERVICE_INTENT = "com.valrevio.Z7.service.Z7SERVICE";

	/**
	 * _id is BaseColumns._ID, which every PingContent column interface inherits.
	 */
	public static final String PING_SVC_ID_WHERE = "_id=?";
	
	/**
	 * svc_status and svc_id are the PingServiceColumns.SERVICE_STATUS and SERVICE_ID columns.
	 */
	public static final String PING_SVC_ENABLED_WHERE = "svc_status=1";
	public static final String PING_SVC_SID_WHERE = "svc_id=?";
	public static final String PING_CHAT_ACCOUNT_WHERE = "account_id = ? AND status!=5";
	/**
	 * Column order matters: getPingChatAccountId reads index 0 as the int account id and index 1
	 * as the name it compares with PING_CONNECTOR_STR.
	 */
	public static final String[] PING_CHAT_ACCOUNT_PROJECTION = new String[] {"account_id", "name_id", "scope"};
	
	/**
	 * Evaluates to "scope=5 AND status!=5", the same filter that getPingChatAccountId passes
	 * through selection arguments.
	 */
	public static final String PING_CHAT_ACCOUNT_SCOPE_WHERE = "scope=" + String.valueOf(5) + " AND status!=5";
	public static final String[] PING_CONTACT_DISPLAY_NAME_PROJECTION = new String[] {"contact_id", "display_name"};
	public static final String[] PING_CONTACT_ID_PROJECTION = new String[] {"_id"};
	/** Projection for Ping services. */
	public static final String[] PING_SERVICES_PROJECTION = new String[]{"_id", "svc_id", "svc_status"};

	public static final int Z7_IM_MODE_OFFLINE = 0;
	
	public static final int Z7_IM_MODE_INACTIVE = 1;
	
	public static final int Z7_IM_MODE_ONLINE = 2;

	/**
	 * Indexes overlap by kind of key: 1 is the sender for IM, the call id for calls and the thread
	 * id for SMS, so the kind of key decides which constant applies.
	 */
	public static final class SourceKeyConstants {
		
		/** Positions of the parts of a source key, split by SK_DELIM. **/
		public static final int IM_ACCOUNT_ID = 0;
		public static final int IM_FROM_USER = 1;
		public static final int IM_CHAT_ID = 2;
		
		public static final int CALL_ID = 1;
		
		public static final int SMS_THREAD_ID = 1;

		public static final int MAIL_ACCOUNT_ID = 0;
		public static final int MAIL_MSG_ID = 1;
	}
	
	/**
	 * These strings never equal any PingService value, since the generic entries differ
	 * ("type_generic" against "svc_generic").
	 */
	public static final class PingServiceType {
		public static final String IM = "im";
		public static final String PHONE = "phone";
		public static final String EMAIL = "email";
		public static final String SOCIAL = "social";
		
		public static final String GENERIC = "type_generic";
	}

	public static final class PingService {
		// Service Names
		public static final String AIM = "aim";
		public static final String AOL = "aol";
		public static final String ICQ = "icq";
		public static final String MSN = "msn";
		public static final String GMAIL = "gmail";
		public static final String YAHOO = "yahoo";
		public static final String FACEBOOK = "facebook";
		public static final String MYSPACE = "myspace";
		
		public static final String SMS = "sms";
		public static final String CALL = "call";
		public static final String EBAY = "ebay";
		public static final String GENERIC = "svc_generic";		
	}
	
	public static final class PingChatStatus {
		/**
		 * Invitation states are negative and presence states run from 0 to 9, so one int can hold
		 * either kind without the two colliding.
		 */
		public static final int INVITED = -1;
		public static final int NOT_INVITED = -2;
		public static final int Z7_PRESENCE_UNKNOWN = 0;
		public static final int Z7_PRESENCE_AVAILABLE = 1;
		public static final int Z7_PRESENCE_AWAY = 2;
		public static final int Z7_PRESENCE_BUSY = 3;
		public static final int Z7_PRESENCE_BE_RIGHT_BACK = 4;
		public static final int Z7_PRESENCE_EXTENDED_AWAY = 5;
		public static final int Z7_PRESENCE_INVISIBLE = 6;
		public static final int Z7_PRESENCE_OFFLINE = 7;
		public static final int Z7_PRESENCE_MOBILE = 8;
		public static final int Z7_PRESENCE_DISCONNECTED = 9;
	}
	
	public static final class PingInvitation {
		public static final int TYPE_PHONE = 1;
		public static final int TYPE_EMAIL = 2;
	}
	
    /** The notification id for the Ping service. */
    public final static int NOTIF_ID = 686822;
}
