package com.pelvitec.Z7.app.timescape;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the vx specific constants for integrating vx with timescape.
 */
public final class TimescapeConst {

	/**
	 * The columns in the TimeScape database.
	 */
	public interface TimescapeColumns extends BaseColumns {

		/**
		 * The email id column.
		 */
		public static final String EMAIL_ID = "_id";

		/**
		 * The from email column.
		 */
		public static final String FROM_EMAIL = "from_email";

		/**
		 * The from name column.
		 */
		public static final String FROM_NAME = "from_name";

		/**
		 * The subject column.
		 */
		public static final String SUBJECT = "subject";

		/**
		 * The body column.
		 */
		public static final String BODY = "body";

		/**
		 * The timestamp column.
		 */
		public static final String DELIVERY_TIME = "delivery_time";

		/**
		 * The created column.
		 */
		public static final String CREATED = "created";
		
		/**
		 * The modified column.
		 */
		public static final String MODIFIED = "modified";

		/**
		 * The unread column.
		 */
		public static final String UNREAD = "is_unread";

		/**
		 * The has attachments column.
		 */
		public static final String HAS_ATTACHMENTS = "attachments";

		/**
		 * The unread count column name.
		 */
		public static final String UNREAD_COUNT = "unread_count";

		/**
		 * Setting text column.
		 */
		public static final String SETTING_TEXT = "setting_text";

		/**
		 * Setup completed column.
		 */
		public static final String SETUP_COMPLETED = "setup_completed";
	}

	/**
	 * Convenience array containing all of the columns.
	 */
	static final String[] TIMESCAPE_COLUMN_NAMES = new String[] {
			TimescapeColumns.EMAIL_ID, TimescapeColumns.FROM_EMAIL,
			TimescapeColumns.FROM_NAME, TimescapeColumns.SUBJECT,
			TimescapeColumns.BODY, TimescapeColumns.DELIVERY_TIME,
			TimescapeColumns.CREATED, TimescapeColumns.MODIFIED, TimescapeColumns.UNREAD,
			TimescapeColumns.HAS_ATTACHMENTS };

	/**
	 * Email projection (Emails table).
	 */
	static final String[] EMAILS_PROJECTION = new String[] {
			"_id", "folder_id", "_from_email",
			"_from", "subject", "body",
			"delivery_time", "is_unread", "attachments_",
			"created", "modified" };

	/**
	 * Unread messages count column as returned from the DB.
	 */
	static final String[] UNREAD_COUNT_COLUMN = new String[] { TimescapeColumns.UNREAD_COUNT };

	/**
	 * Settings text column as returned from the DB.
	 */
	static final String[] SETTINGS_COLUMN = new String[] { TimescapeColumns.SETTING_TEXT };

	/**
	 * Setup completed column as returned from the DB.
	 */
	static final String[] SETUP_COMPLETED_COLUMN = new String[] { TimescapeColumns.SETUP_COMPLETED };

	/**
	 * Single column projection for email id.
	 */
	static final String[] EMAIL_ID_PROJECTION = new String[] { TimescapeColumns.EMAIL_ID };

	/**
	 * The URI used for notifying about changes to accounts data.
	 */
	static final Uri ACCOUNT_NOTIFICATION_URI = Uri.parse("content://"+TimescapeConst.AUTHORITY+"/accounts");

	/**
	 * The URI used for notifying about changes to email data.
	 */
	static final Uri EMAIL_NOTIFICATION_URI = Uri.parse("content://"+TimescapeConst.AUTHORITY+"/emails");

	/**
	 * The URI used for fetching the latest unified messages.
	 */
	static final Uri CONTENT_URI = Uri.parse("content://"+TimescapeConst.AUTHORITY+"/timescape");

	/**
	 * The Uri used for fetching the latest unified messages.
	 */
	static final Uri UNIFIED_CONTENT_URI = Uri.parse("content://"+TimescapeConst.AUTHORITY+"/timescape/emails");

	/**
  	 * Vx content type.
	 */
	static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.seven.timescape";

	/**
	 * Vx content item type.
	 */
	static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.seven.timescape";

	/**
	 * The provider authority.
	 */
	static final String AUTHORITY = "com.valrevio.Z7.provider.timescape";

	/**
	 * The timescape plugin package.
	 */
	static final String TIMESCAPE_PACKAGE = "com.sonyericsson.android.timescape.plugin";

	/**
	 * The setup action.
	 */
	static final String ACTION_SETTINGS = "com.sonyericsson.android.timescape.plugin.intent.action.SETTINGS";

	/**
	 * The action for activating the plugin.
	 */
	static final String ACTION_ACTIVATE = "com.sonyericsson.android.timescape.plugin.intent.action.ACTIVATE";

	/**
	 * The mode extra key.
	 */
	static final String MODE_EXTRA = "com.sonyericsson.android.timescape.plugin.intent.extra.MODE";

	/**
	 * The source id extra key.
	 */
	static final String SOURCE_ID_EXTRA = "com.sonyericsson.android.timescape.plugin.intent.extra.SOURCE_ID";

	/**
	 * The action for viewing a pivot item.
	 */
	static final String PIVOT_ITEM_SELECTED = "com.sonyericsson.android.timescape.plugin.intent.action.PIVOT_ITEM_SELECTED";

	/**
	 * The action for viewing an item.
	 */
	static final String ACTION_ITEM_SELECTED = "com.sonyericsson.android.timescape.plugin.intent.action.ITEM_SELECTED";

	/**
	 * The local event for telling the update task the timescape database has been changed.
	 */
	static final String EVENT_PIVOT_ITEM_UPDATED = "com.valrevio.Z7.PIVOT_ITEM_UPDATED";

	/**
	 * How long to wait for changes to complete before updating the Timescape database.
	 */
	static final int UPDATE_DB_QUEUE_DELAY = 2500;
}
