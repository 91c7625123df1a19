package com.pelvitec.Z7.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.Z7.service.ClientConfig;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import com.pelvitec.sync.CalendarItem;
import com.pelvitec.mail.data.MeetingRequestData;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EmailDatabaseHelper extends SQLiteOpenHelper {
	Context context;

	// This table contains all emails belonging to accounts
	private static final String CREATE_TABLE_EMAILS = "CREATE TABLE emails ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," // id
			+ "account_id INTEGER," // FK_account
			+ "folder_id INTEGER," // FK_folder

			+ "bb BLOB," // blob

			+ "mesage_type INTEGER," // message_type
			+ "subject TEXT," // subject
			+ "_from TEXT," // from
			+ "_from_email TEXT," // from address
			+ "_to TEXT," // to
			+ "cc TEXT," // cc
			+ "bcc TEXT," // bcc

			+ "delivery_time TEXT," // delivery time

			+ "body TEXT," // body
			+ "has_attachments SHORT DEFAULT 0," // has_attachments
			+ "meet_state INTEGER DEFAULT -1," // meeting_state
			+ "message_content_type TEXT," // message_content_type
			+ "org_action INTEGER," // org_action
			+ "show_action INTEGER," // show_action
			+ "is_unread BOOLEAN," // is_unread
			+ "importance INTEGER," // importance
			+ "org_id INTEGER," // org_id
			+ "followup_status INTEGER," // followup status
			+ "is_receipt_pending BOOLEAN," // receipt pending
			+ "is_omit_receipt BOOLEAN," // omit receipt
			+ "missing_body INTEGER DEFAULT 0," // missing body
			+ "reply_to TEXT," // reply to address
			+ "created INTEGER," // created
			+ "modified INTEGER," // modified
			+ "html_body TEXT,"
			+ "missing_html_body INTEGER DEFAULT 0,"
			+ "unk_encoding INTEGER DEFAULT 0,"
			+ "pr_userdata_native_email_id TEXT"
			
			+ ");";
	private static final String INDEX_EMAILS_DATE = "CREATE INDEX emailsDateIndex ON emails (delivery_time);";
	private static final String INDEX_EMAILS_FROM = "CREATE INDEX emailsFromIndex ON emails (_from);";
	private static final String INDEX_EMAILS_SUBJECT = "CREATE INDEX emailsSubjectIndex ON emails (subject);";

	// This table contains the names of folders that exist on accounts, related
	// by account_id
	private static final String CREATE_TABLE_FOLDERS = "CREATE TABLE folders ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," // id
			+ "folder_id INTEGER," // ID from server
			+ "account_id INTEGER," // FK_account
			+ "content_id INTEGER," // type for example email calendar
									// notebooks...
			+ "special_id INTEGER," // special folder id
			+ "name TEXT," // name
			+ "kept_in_sync BOOLEAN," // kept in sync
			+ "created INTEGER," // created
			+ "modified INTEGER" // modified
			+ ");";

	// This table contains all the user accounts for z7
	private static final String CREATE_TABLE_ACCOUNTS = "CREATE TABLE accounts ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," // id
			+ "account_id INTEGER," // account_id
			+ "name TEXT DEFAULT ''," // account_name
			+ "allow_pwd_save BOOLEAN," // allow storage of pwd
			+ "user_name TEXT," // user_text
			+ "password TEXT," // password
			+ "endpoint TEXT," // endpoint
			+ "email TEXT," // email address
			+ "enterprise TEXT," // domain
			+ "status INTEGER," // status
			+ "status2 INTEGER DEFAULT 1," // status2
			+ "name_id TEXT," // name_id
			+ "provision_name TEXT," // provisioning name
			+ "scope INTEGER," // scope
			+ "url TEXT," // url from server
			+ "last_sync INTEGER," // last_sync
			+ "isp_server_id INTEGER," // mail_server_id
			+ "mode INTEGER," // login mode for exchange
			+ "do_certs BOOLEAN," // do client certs
			+ "is_expired BOOLEAN," // account expired
			+ "is_exclusive BOOLEAN," // account exclusive
			+ "created INTEGER," // creation time
			+ "modified INTEGER," // modified_time
			+ "service_states BLOB," // service states
			+ "needs_pwd_save BOOLEAN DEFAULT 0," // save pwd after connect
			+ "im_mode INTEGER," // im mode
			+ "im_status TEXT," // status of im service
			// Client ID, used to link to information on the client the account
			// is related to e.g. package name, signing certificate
			+ "client_id INTEGER NOT NULL," 
			// Account Manager properties
			+ "am_type TEXT," // Account Manager type
			+ "am_name TEXT" // Used by AM to identify the account
			+ ");";

	private static final String CREATE_TABLE_ATTACHMENTS = "CREATE TABLE attachments ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," // id
			+ "file_name TEXT," // file_name
			+ "display_name TEXT,"
			+ "mime_type TEXT," // mime_type
			+ "offset TEXT," // offset to location in blob
			+ "uri TEXT," // uri
			+ "email_id INTEGER," // FK to email
			+ "size INTEGER," // actual size
			+ "est_size INTEGER," // estimated size
			+ "bb BLOB," // blob
			+ "pos INTEGER," // position
			+ "status INTEGER NOT NULL DEFAULT 0," // download status
			+ "created INTEGER,"// created
			+ "modified INTEGER,"// modified
			+ "content_id TEXT,"
			+ "can_download BOOLEAN DEFAULT 1,"
			+ "remote_location TEXT"
			+ ");";

	/**
	 * SQLite gives the declared type STRING NUMERIC affinity, so text that looks like a number is
	 * stored as a number. The same applies to the STRING columns of meetings and resources.
	 */
	private static final String CREATE_TABLE_EMAIL_EXTRAS = "CREATE TABLE email_extras ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " email_id INTEGER NOT NULL,"
			+ " key STRING,"
			+ " value STRING"
			+ " );";
	private static final String INDEX_EMAIL_EXTRAS_KEY = "CREATE INDEX email_extraskeyIndex ON email_extras (key);";
	/**
	 * email_id has no foreign key, so this trigger is the only link that removes extras when an
	 * email is deleted. Deletes done by other triggers fire it as well.
	 */
	private static final String TRIGGER_EMAIL_EXTRAS_CLEANUP = "CREATE TRIGGER email_extras_cleanup DELETE ON emails BEGIN "
			+ "DELETE FROM email_extras WHERE email_id = old._id;"
			+ "END;";

	// This table contains all the synchronization information for the service
	// it should be related by account_id
	private static final String CREATE_TABLE_SYNC = "CREATE TABLE sync ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," // id
			+ "content_id SHORT," // content_id
			+ "account_id INTEGER," // FK_account
			+ "change_key BLOB," // change key
			+ "date_type SHORT," // type = WEEKS, MONTHS, etc
			+ "folder_id INTEGER," // FK_folder (emails and extra folders)
			+ "local_id INTEGER," // folder or local email id FK
			+ "extra_folder_id INTEGER," // extra folder id FK
			+ "sync_id INTEGER," // sync id
			+ "local_count INTEGER," // count of local content
			+ "remote_count INTEGER," // count of remote content
			+ "state_flags INTEGER," // flags of current state
			+ "created INTEGER," // created
			+ "modified INTEGER" // modified
			+ ");";

	/**
	 * At most one row per account and content pair; a second plain insert for the same pair fails.
	 */
	private static final String CREATE_TABLE_SERVICE_INFO = "CREATE TABLE service_info ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," // id
			+ "account_id INTEGER," // FK_account
			+ "content_id INTEGER," // content_id
			+ "datastore_count INTEGER," // number of datastores
			+ "created INTEGER," // created
			+ "modified INTEGER," // modified
			+ "UNIQUE(account_id,content_id)"
			+ ");";

	// Used for configuration settings
	private static final String CREATE_TABLE_SETTINGS = "CREATE TABLE settings ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," // id
			+ "account_id INTEGER," // FK_account
			+ "content_id INTEGER," // content_id
			+ "context_id INTEGER," // context id
			+ "property INTEGER," // property num
			+ "type INTEGER," // property type
			+ "value BLOB," // value
			+ "value2 BLOB," // second optional value
			+ "desc TEXT, " // optional text description
			+ "created INTEGER," // created
			+ "modified INTEGER" // modified
			+ ");";

	// Used for storing pending requests
	private static final String CREATE_TABLE_PENDING = "CREATE TABLE pending ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," // id
			+ "account_id INTEGER," // FK_account
			+ "type INTEGER," // type exec command type
			+ "folder_id BLOB," // FK_folder
			+ "si_id BLOB," // sync_item_id
			+ "si_item BLOB," // sync_item
			+ "si_ck BLOB," // sync_ck
			+ "created INTEGER," // created
			+ "modified INTEGER" // modified
			+ ");";

	// Notifications per account
	private static final String CREATE_TABLE_NOTIFICATION = "CREATE TABLE notification ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," // id
			+ "account_id INTEGER," // FK_account
			+ "date INTEGER," // epoch
			+ "title TEXT," // title
			+ "desc TEXT," // description
			+ "type INTEGER," // notification type
			+ "m_id INTEGER," // mail_id
			+ "created INTEGER," // created
			+ "modified INTEGER" // modified
			+ ");";

	// Used for mapping field ids locally and remotely
	private static final String CREATE_TABLE_FIELDMAPS = "CREATE TABLE fieldmap ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," // id
			+ "account_id INTEGER," // FK_account
			+ "contact_id INTEGER," // email id
			+ "mappings BLOB," // mapped field ids and their locations
			+ "created INTEGER," // created
			+ "modified INTEGER" // modified
			+ ");";

	// Search results table, cleared on every open
	private static final String CREATE_TABLE_SEARCH = "CREATE TABLE search (_id INTEGER PRIMARY KEY AUTOINCREMENT,source TEXT,source_id INTEGER,blob BLOB,name TEXT COLLATE NOCASE,phone TEXT,email TEXT,created INTEGER,modified INTEGER,client_id INTEGER NOT NULL);";

	/**
	 * This table uses the column account, not account_id. account_cleanup and contact_cleanup
	 * match on that name.
	 */
	private static final String CREATE_TABLE_MESSAGES = "CREATE TABLE messages ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "packet_id TEXT,"
			+ "contact TEXT,"
			+ "account INTEGER,"
			+ "body TEXT,"
			+ "date INTEGER,"
			+ "type INTEGER,"
			+ "err_code INTEGER NOT NULL DEFAULT 0,"
			+ "err_msg TEXT"
			+ ");";

	/**
	 * contact_id is UNIQUE, so each contact has at most one chat. contact_cleanup deletes that
	 * chat by the contact's _id.
	 */
	private static final String CREATE_TABLE_CHATS = "CREATE TABLE chats ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "contact_id INTEGER UNIQUE,"
			+ "jid_resource TEXT,"
			+ "groupchat INTEGER,"
			+ "last_unread_message TEXT,"
			+ "last_message_date INTEGER DEFAULT NULL,"
			+ "unsent_composed_message TEXT,"
			+ "shortcut INTEGER,"
			+ "unread INTEGER"
			+ ");";

	/**
	 * _id has no AUTOINCREMENT because it is set to the owning email's _id. startTime is NOT NULL,
	 * so every insert must carry it.
	 */
	private static final String CREATE_TABLE_MEETINGS = "CREATE TABLE meetings (_id INTEGER PRIMARY KEY, status INTEGER DEFAULT -1, startTime INTEGER NOT NULL, location STRING, appointment BLOB );";

	private static final String CREATE_TABLE_RESOURCES = "CREATE TABLE resources (_id INTEGER PRIMARY KEY AUTOINCREMENT, resource_uid STRING, resource_base_id STRING, provisioning_id STRING, locale STRING, content_type STRING, timestamp INTEGER, _data STRING);";

	private static final String CREATE_TABLE_CALENDAR_FOLDERS = "CREATE TABLE calendar_folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, local_id INTEGER, is_default INTEGER, is_synced INTEGER, sync_data BLOB, added_to_cal INTEGER, created INTEGER, modified INTEGER );";

	// This table conatins all the avatars that have retrived from our contacts
	private static final String CREATE_TABLE_AVATARS = "CREATE TABLE IF NOT EXISTS avatars ("
			+ "_id INTEGER PRIMARY KEY," // id
			+ "contact TEXT," // contact (same is jid)
			+ "account_id INTEGER," // account id
			+ "hash TEXT," // hash of image
			+ "data BLOB," // binary data of image
			+ "UNIQUE (account_id, contact)" + ");";

	// This table conatins all the presence information that have retrived from
	// our contacts
	private static final String CREATE_TABLE_PRESENCE = "CREATE TABLE IF NOT EXISTS presence ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "jid_resource TEXT,"
			+ "client_type INTEGER,"
			+ "priority INTEGER,"
			+ "mode INTEGER,"
			+ "status TEXT,"
			+ " resource_map BLOB," // binary data of resource information
			+ " contact TEXT," // contact (same as jid)
			+ " account_id INTEGER," // account id
			+ " prefromSubscriptionStatus INTEGER," // status of subscription from
													// this user
			+ " UNIQUE (account_id, contact)" + ");";

	private static final String CREATE_TABLE_CLIENTS = "CREATE TABLE clients ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			// Columns declared as UNIQUE in SQLite allow more than one "null"
			// value, so some clients can have no permission, while others
			// must have one
			+ "permission TEXT UNIQUE,"
			+ "package_name TEXT UNIQUE, "
			+ "version INTEGER, "
			+ "key BLOB, "
			+ "debug_uri TEXT"
			+ ");";
	
	// This table is for storing preferences
	private static final String CREATE_TABLE_DBPREFS = "CREATE TABLE dbprefs(_id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT, type INTEGER, key TEXT, value TEXT, flags INTEGER,"
		+ "account_id INTEGER,"
		+ "client_id INTEGER,"
		// Properties to allow storing 64 bit longs
		+ "high INTEGER," 
		+ "low INTEGER,"
		// For any generic data that may not be convertible to/from an ASCII string
		+ " blob BLOB" 
		+ ");";
	
	private static final String CREATE_TABLE_EASKEYMAP = "CREATE TABLE easkeymap("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " account_id INTEGER,"
			+ " server_key TEXT,"
			+ " local_key INTEGER,"
			+ " guid TEXT DEFAULT NULL"
			+ ");";

	// view mapping accounts to their clients
	private static final String CREATE_VIEW_ACCOUNT_CLIENT = "CREATE VIEW account_client_view AS SELECT "
		+ "account_id AS account_id_in_view,"
		+ "client_id"
		+ " FROM accounts";
	
	/**
	 * Emails are joined on accounts.account_id, not on accounts._id. Both id columns are renamed
	 * so the join and the output columns stay unambiguous. account_client_view must exist first,
	 * so createAccountClientView is always called before this view is created.
	 */
	private static final String CREATE_VIEW_EMAIL_CLIENT = "CREATE VIEW email_client_view AS SELECT "
		+ joinWithDot("emails", "_id") + " AS emails_renamed_id,"
		+ "client_id"
		+ " FROM emails,account_client_view"
		+ " WHERE " + joinWithDot("emails", "account_id")
		+ "=account_id_in_view";

	// TRIGGERS
	// Removes the data of a deleted account from all other tables
	private static final String TRIGGER_ACCOUNT_CLEANUP = "CREATE TRIGGER account_cleanup DELETE ON accounts BEGIN "
			+ "DELETE FROM emails WHERE account_id = old.account_id;"
			+ "DELETE FROM sync WHERE account_id = old.account_id;"
			+ "DELETE FROM folders WHERE account_id = old.account_id;"
			+ "DELETE FROM settings WHERE account_id = old.account_id;"
			+ "DELETE FROM pending WHERE account_id = old.account_id;"
			+ "DELETE FROM service_info WHERE account_id = old.account_id;"
			+ "DELETE FROM contacts WHERE account = old.account_id;"
			+ "DELETE FROM contactList WHERE account = old.account_id;"
			+ "DELETE FROM avatars WHERE account_id = old.account_id;"
			+ "DELETE FROM fieldmap WHERE account_id = old.account_id;"
			+ "DELETE FROM messages WHERE account = old.account_id;"
			+ "DELETE FROM presence WHERE account_id = old.account_id;"
			+ "END;";

	// Removes messages, avatars and chats of a deleted contact
	private static final String TRIGGER_CONTACT_CLEANUP = "CREATE TRIGGER contact_cleanup DELETE ON contacts BEGIN "
			+ "DELETE FROM messages WHERE contact = old.username AND account = old.account;"
			+ "DELETE FROM avatars WHERE contact = old.username AND account_id = old.account;"
			+ "DELETE FROM chats WHERE contact_id = old._id;" + "END;";

	/**
	 * A meeting row shares the _id of its email, so this trigger removes the meeting too. Emails
	 * deleted by account_cleanup or folders_cleanup_delete also fire this trigger, so their
	 * attachments, sync rows and meetings go with them.
	 */
	private static final String TRIGGER_EMAILS_CLEANUP = "CREATE TRIGGER emails_cleanup_delete DELETE ON emails BEGIN "
			+ "DELETE FROM sync WHERE local_id = old._id "
			+ "AND content_id = 256 " // email
			+ "AND account_id = old.account_id " + "AND date_type = 101 ;"
			+ "DELETE FROM attachments WHERE email_id = old._id; "
			+ "DELETE FROM meetings WHERE _id = old._id;"
			+ "END;";

	// Deletes the sync entries, emails and child folders of a deleted folder
	private static final String TRIGGER_EMAIL_FOLDER_CLEANUP_DELETE = "CREATE TRIGGER folders_cleanup_delete DELETE ON folders BEGIN "
			+ "DELETE FROM sync WHERE local_id = old._id "
			+ "AND date_type = 1 "
			+ "AND account_id = old.account_id;"
			+ "DELETE FROM emails WHERE folder_id = old._id " 
			+ " AND old.content_id = 256 " // email
			+ "AND account_id = old.account_id;" 
			+ "DELETE FROM folders WHERE folder_id = old._id "
			+ "AND content_id = old.content_id "
			+ "AND account_id = old.account_id;" 
			+ "END;";

	/**
	 * Static because the static field CREATE_VIEW_EMAIL_CLIENT calls it during class
	 * initialization. For example, ("emails", "_id") gives "emails._id".
	 */
	static String joinWithDot(String table1, String table2) {
		return table1 + "." + table2;
	}

	EmailDatabaseHelper(Context context) {
		// The version 51 arrives in onUpgrade as newVersion. The last upgrade step is case 50, so
		// raising this number needs a matching case before default, or databases at 51 are dropped
		// and recreated.
		super(context, "email.db", null,
				51);
		this.context = context;

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_EMAILS);
		db.execSQL(INDEX_EMAILS_DATE);
		db.execSQL(INDEX_EMAILS_FROM);
		db.execSQL(INDEX_EMAILS_SUBJECT);
		db.execSQL(CREATE_TABLE_FOLDERS);
		db.execSQL(CREATE_TABLE_ACCOUNTS);
		createSearchTable(db);
		db.execSQL(CREATE_TABLE_ATTACHMENTS);
		db.execSQL(CREATE_TABLE_SYNC);
		db.execSQL(CREATE_TABLE_SERVICE_INFO);
		db.execSQL(CREATE_TABLE_SETTINGS);
		db.execSQL(CREATE_TABLE_PENDING);
		db.execSQL(CREATE_TABLE_NOTIFICATION);
		db.execSQL(CREATE_TABLE_FIELDMAPS);
		db.execSQL(CREATE_TABLE_MESSAGES);
		db.execSQL(CREATE_TABLE_CHATS);
		createAvatarsAndPresenceTables(db);
		createClientsTable(db);
		recreateDbPrefs(db, false);
		createResourcesTable(db);

		db.execSQL(TRIGGER_ACCOUNT_CLEANUP);
		db.execSQL(TRIGGER_CONTACT_CLEANUP);
		createMeetingsTable(db);
		createEmailsCleanupTrigger(db);
		createFoldersCleanupTrigger(db);
		createAccountClientView(db);
		createEmailClientView(db);
		createEasKeyMapTable(db);
		createCalendarFoldersTable(db);
		createEmailExtrasTable(db);

	}

	private void createEmailExtrasTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_EMAIL_EXTRAS);
		db.execSQL(INDEX_EMAIL_EXTRAS_KEY);
	    db.execSQL(TRIGGER_EMAIL_EXTRAS_CLEANUP);
		
	}

	private void createMeetingsTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_MEETINGS);
	}

	private void createResourcesTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_RESOURCES);
	}

	private void resetAccountStatus2(SQLiteDatabase db) {
		db.execSQL("UPDATE accounts SET status2=1;");

	}

	private void createFoldersCleanupTrigger(SQLiteDatabase db) {
		// CREATE TRIGGER fails if the name already exists. Dropping first lets upgrades redefine
		// the trigger.
		db.execSQL("DROP TRIGGER IF EXISTS folders_cleanup_delete");
		db.execSQL(TRIGGER_EMAIL_FOLDER_CLEANUP_DELETE);
	}

	private void createEmailsCleanupTrigger(SQLiteDatabase db) {
		// Dropped first for the same reason, so cases 30 and 43 can both reinstall it.
		db.execSQL("DROP TRIGGER IF EXISTS emails_cleanup_delete");
		db.execSQL(TRIGGER_EMAILS_CLEANUP);
	}

	// Removes all data from the search table on open
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// DELETE cannot run on a read-only database, so search is cleared only when the database
		// is opened writable.
		if(!db.isReadOnly()) {
			
			Log.i("Z7DBHelper", "DELETE TABLE search");
			db.execSQL("DELETE FROM search");
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Collects the upgrade steps the service has to handle, so it is
		// notified only once after the whole upgrade
		Log.i("Z7DBHelper","DB VERSION UPGRADE FROM " + oldVersion + " TO " + newVersion);
		MinimumValueTracker notifyServiceVersion = new MinimumValueTracker();

		// Each case falls through into every later case, so a database at version N runs every
		// step from N up to the last one. For example, from 44 it creates calendar_folders (with
		// added_to_cal), then email_extras. Versions with no case of their own, such as 17 or
		// 46 to 49, reach default and lose all their data.
		switch (oldVersion) {
		case 18:
		case 19:
			db.execSQL("ALTER TABLE chats ADD COLUMN unread INTEGER;");
			db.execSQL("ALTER TABLE contacts ADD COLUMN unread INTEGER;");
			// fall through
		case 20:
			db.execSQL("ALTER TABLE accounts ADD COLUMN provision_name TEXT;");
			// fall through
		case 21:
		case 22:
			// Presence is dropped so the IF NOT EXISTS create below builds its current columns.
			// contacts and avatars keep their rows.
			db.execSQL("DROP TABLE IF EXISTS presence;");
			createAvatarsAndPresenceTables(db);
			// fall through
		case 23:
		case 24:
			createSearchTable(db);
			// fall through
		case 25:
		case 26:
			db.execSQL("ALTER TABLE attachments ADD COLUMN can_download BOOLEAN DEFAULT 1;");
			// fall through
		case 27:
		case 28:
			db.execSQL("ALTER TABLE emails ADD COLUMN _from_email TEXT;");
			// fall through
		case 29:
		case 30:
			createEmailsCleanupTrigger(db);
			createFoldersCleanupTrigger(db);
			// fall through
		case 31:
			db.execSQL("ALTER TABLE attachments ADD COLUMN display_name TEXT;");
			// fall through
		case 32:
		case 33:
			// An upgrade from 32 or 33 records both 0 here and 1 at case 44. An upgrade from 34 to
			// 44 records only 1. From 45 or 50 nothing is recorded, and the service is not
			// started.
			notifyServiceVersion.update(0);
			// fall through
		case 34:
			// Recreate dbprefs from shared preferences
			recreateDbPrefs(db, true);
			// fall through
		case 35:
			// add flags to db prefs
			if (columnIndexOf(db, "dbprefs", "flags") < 0) {
				// An upgrade from 34 has just recreated dbprefs with the current schema, which
				// already has flags. Adding the column again would fail, hence the check.
				db.execSQL("ALTER TABLE dbprefs ADD COLUMN flags INTEGER;");
			}
			migrateFlags(db);
			// fall through
		case 36:
			createResourcesTable(db);
			// fall through
		case 37:
			resetAccountStatus2(db);
			// fall through
		case 38:
		case 39:
			db.execSQL("ALTER TABLE emails ADD COLUMN pr_userdata_native_email_id TEXT;");
			// fall through
		case 40:
			migrateGeneralPrefs(db);
			// fall through
		case 41:
		case 42:
			db.execSQL("ALTER TABLE attachments ADD COLUMN remote_location TEXT;");	
			createEasKeyMapTable(db);
			// fall through
		case 43:
		{	// accounts are linked to clients
			db.execSQL("DROP TABLE IF EXISTS thirdpartapps");
			createClientsTable(db);
			long defaultClientId = createClientIdForEmbeddedClient(db);
			// If no embedded client row could be created, the accounts have no client to link to,
			// so everything is dropped and recreated. The early return also skips the service
			// notification after the switch.
			if(defaultClientId < 0) {
				Log.w("Z7DBHelper", "No embedded client found to migrate accounts to, recreating DB");
				dropAllTables(db);
				onCreate(db);
				return;
			}
			migrateAccountsClientId(db, defaultClientId);
			linkAccountsToAccountManager(db);
			createAccountClientView(db);
			createEmailClientView(db);
			upgradeDbPrefs(db, defaultClientId);
			writeDefaultPrefs(db);
			createSearchTable(db);
			createMeetingsTable(db);
			createEmailsCleanupTrigger(db);
			migrateMeetings(db);
			// fall through
		}
		case 44:
			createCalendarFoldersTable(db);
			notifyServiceVersion.update(1);	
			// fall through
		case 45:
			createEmailExtrasTable(db);
			// fall through
		case 50:
			if (columnIndexOf(db, "calendar_folders", "added_to_cal") < 0) {
				// A table that case 44 has just created already has added_to_cal. Adding the
				// column again would fail, hence the check.
				db.execSQL("ALTER TABLE calendar_folders ADD COLUMN added_to_cal INTEGER DEFAULT 1;");
			}
			// Finished
			break;     
		default:
			Log.w("Z7DBHelper", "Couldn't upgrade db from " + oldVersion
					+ ". Destroying old data.");
			dropAllTables(db);
			onCreate(db);
			break;
		}

		if (notifyServiceVersion.hasValue()) {
			notifyServiceOfUpgrade(notifyServiceVersion.getValue());
		}
	}

	private void createCalendarFoldersTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_CALENDAR_FOLDERS);

	}

	private void createEasKeyMapTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_EASKEYMAP);

	}

	/**
	 * Creates default client information into the clients DB table
	 * 
	 * @param db
	 *            - the database
	 * @return the default clientId
	 */
	private long createClientIdForEmbeddedClient(SQLiteDatabase db) {
		// Stays -1 when no config is found, when any exception is thrown, or when the insert
		// fails, since insert returns -1 on failure. The caller wipes the database on any negative
		// value.
		long clientId = -1;

		try {
			String packageName = context.getPackageName();
			ClientConfig embeddedConfig = ClientConfig.load(context,
					packageName);
			if (embeddedConfig == null) {
				Log.e("Z7DBHelper",
						"[createClientIdForEmbeddedClient] Could not find an embedded client");
			} else {
				clientId = db.insert("clients", null,
						embeddedConfig.toContentValues());
			}
		} catch (Exception e) {
			Log.w("Z7DBHelper", "[createClientIdForEmbeddedClient]", e);
		}

		return clientId;

	}

	/**
	 * Add client_id column to accounts DB table and populate it
	 * 
	 * @param db
	 *            - the database
	 * @param defaultClientId
	 *            - clientId to be set for all the different accounts
	 */
	private void migrateAccountsClientId(SQLiteDatabase db, long defaultClientId) {
		// SQLite cannot ADD COLUMN as NOT NULL without a non-null default, so client_id is added
		// nullable and filled by the update below. Fresh databases get the NOT NULL column from
		// CREATE_TABLE_ACCOUNTS. Every existing account is assigned the same default client.
		db.execSQL("ALTER TABLE accounts ADD COLUMN client_id INTEGER;");

		db.execSQL("ALTER TABLE accounts ADD COLUMN am_type TEXT;");
		db.execSQL("ALTER TABLE accounts ADD COLUMN am_name TEXT;");

		ContentValues values = new ContentValues();
		values.put("client_id", defaultClientId);
		int numUpdated = db.update("accounts", values, null,
				null);
		Log.d("Z7DBHelper", "migrated " + numUpdated + " accounts to clientId "
				+ defaultClientId);
	}

	/**
	 * This doesnt actually link accounts, just populates the am_name and
	 * am_type fields in the DB
	 */
	private void linkAccountsToAccountManager(SQLiteDatabase db) {
		// Matches each accounts row to the AccountManager account whose "account_internal_id" user
		// data equals its account_id. Rows without a match keep null am_name and am_type. The
		// updates run only after the cursor is closed.
		Map<Integer, Account> amAccountMap = new HashMap<Integer, Account>();

		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccounts();

		Cursor cursor = db.query("accounts",
				new String[] { "account_id" }, null, null,
				null, null, null);

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					int internalAccountId = cursor.getInt(0);

					Account matchingAccount = findAccountById(accountManager,
							accounts, internalAccountId);

					Log.d("Z7DBHelper", "AM account match from accountId "
							+ internalAccountId + ": " + matchingAccount);

					if (matchingAccount != null) {
						amAccountMap.put(internalAccountId, matchingAccount);
					}
				}
			} finally {
				cursor.close();
			}
		}

		Set<Integer> internalAccountIds = amAccountMap.keySet();
		for (Integer id : internalAccountIds) {
			Account matchingAmAccount = amAccountMap.get(id);

			Log.d("Z7DBHelper", "Account ID " + id + " matched with am account "
					+ matchingAmAccount);

			ContentValues values = new ContentValues();
			values.put("am_name",
					matchingAmAccount.name);
			values.put("am_type",
					matchingAmAccount.type);
			db.update("accounts", values, "account_id"
					+ "=" + id, null);
		}
	}

	private Account findAccountById(AccountManager accountManager,
			Account[] accounts, int accountId) {
		Account matchingAccount = null;

		// The first match wins. Each call reads user data for every AccountManager account.
		for (Account account : accounts) {
			int foundAccountId = getAccountInternalId(accountManager, account);
			if (foundAccountId == accountId) {
				matchingAccount = account;
				break;
			}
		}

		return matchingAccount;
	}

	private int getAccountInternalId(AccountManager accountManager,
			Account account) {

		// -1 means no usable id: the user data is missing, its text is not a number, or
		// getUserData threw.
		int accountId = -1;

		try {
			String internalIdStr = accountManager.getUserData(account,
					"account_internal_id");
			if (internalIdStr != null) {
				try {
					accountId = Integer.parseInt(internalIdStr);
				} catch (NumberFormatException e) {
					// leave -1
					Log.e("Z7DBHelper",
							"invalid value in AM account user data", e);
				}
			}
		} catch (Exception e) {
			// leave -1
		}

		return accountId;
	}

	/**
	 * Copies a Global value into category "Account-<id>", for example "Account-7". This happens only
	 * when the key is in getPerAccountPrefKeys and that account has no row for the key yet.
	 */
	private void migrateGeneralPrefs(SQLiteDatabase db) {
		// global settings are copied only to accounts which don't have their
		// own value for a per account setting
		Map<String, ContentValues> globalSettings = loadPrefsByCategory(db,
				"Global");
		Cursor cursor = null;
		try {
			cursor = db.query("accounts",
					new String[] { "account_id" }, null, null, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				Set<String> perAccountSettingsKeys = getPerAccountPrefKeys();
				while (!cursor.isAfterLast()) {
					int accountId = cursor.getInt(cursor
							.getColumnIndex("account_id"));

					// check the local settings, only if we does not have this
					// global settings per account
					Map<String, ContentValues> settings = loadPrefsByCategory(
							db, "Account-" + accountId);

					for (Iterator<Map.Entry<String, ContentValues>> iterator = globalSettings
							.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry<String, ContentValues> globalSettingsEntry = iterator
								.next();
						if (!settings.containsKey(globalSettingsEntry.getKey())
								// only migrate per account settings
								&& perAccountSettingsKeys
										.contains(globalSettingsEntry.getKey())) {
							// Each key is inserted in its own transaction, so one failed insert
							// does not undo the others.
							db.beginTransaction();
							try {
								// The same ContentValues is reused for every account. category and
								// key are overwritten on each pass, while type, value and flags
								// stay the Global ones.
								ContentValues values = globalSettings
										.get(globalSettingsEntry.getKey());
								values.put("category",
										"Account-" + accountId);
								values.put("key",
										globalSettingsEntry.getKey());
								db.insert("dbprefs",
										"key", values);
								db.setTransactionSuccessful();
							} catch (Exception e) {
								Z7Logger.severe("Z7DBHelper",
										"Error when insert data into dbprefs");
							} finally {
								db.endTransaction();
							}
						}
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Z7Logger.severe("Z7DBHelper",
					"Error when migrate general prefs to 'per account' db settings",
					e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private Set<String> getPerAccountPrefKeys() {
		Set<String> keys = new HashSet<String>();
		// push settings
		keys.add("push_default_always_on_home");
		keys.add("push_weekdays");
		// general settings
		keys.add("list_log_level");
		keys.add("checkbox_allow_log_download");
		keys.add("checkbox_quiet_time_roaming");
		keys.add("checkbox_quiet_time_low_power");
		keys.add("checkbox_quiet_time_nights");
		keys.add("checkbox_quiet_time_weekends");
		keys.add("long_quiet_time_weekdays_push_start");
		keys.add("long_quiet_time_weekdays_push_stop");
		keys.add("long_quiet_time_weekend_push_start");
		keys.add("long_quiet_time_weekend_push_stop");
		// email settings
		keys.add("pref_truc_time");
		keys.add("pref_trunc_size");
		keys.add("pref_email_format");
		// signature settings
		keys.add("checkbox_use_sig_new_emails");
		keys.add("edittext_preference_user_sig");
		// attachment max size
		keys.add("hidden_pref_max_attachment_size");
		// sender name
		keys.add("edittext_preference_sender_name");
		return keys;
	}

	private Map<String, ContentValues> loadPrefsByCategory(SQLiteDatabase db,
			String category) {
		// Keyed by pref key, so if a key appears twice the last row read wins. value is always
		// read as text. A read error is logged, and the rows read up to that point are returned.
		Map<String, ContentValues> result = new HashMap<String, ContentValues>();
		Cursor cursor = null;
		try {
			cursor = db.query("dbprefs", new String[] {
					"type", "key",
					"value", "flags" },
					"category" + "=?",
					new String[] { category }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							ContentValues value = new ContentValues();
							value.put("type",
									cursor.getInt(cursor
											.getColumnIndex("type")));
							value.put("value",
									cursor.getString(cursor
											.getColumnIndex("value")));
							value.put("flags",
									cursor.getInt(cursor
											.getColumnIndex("flags")));
							result.put(cursor.getString(cursor
									.getColumnIndex("key")),
									value);
							cursor.moveToNext();
						}
					}
				} catch (Exception e) {
					Z7Logger.severe("Z7DBHelper",
							"Error when get old prefs with category: " + category, e);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	private void upgradeDbPrefs(SQLiteDatabase db, long defaultClientId) {
		if (columnIndexOf(db, "dbprefs", "account_id") < 0) {
			db.execSQL("ALTER TABLE dbprefs ADD COLUMN account_id INTEGER;");
			db.execSQL("ALTER TABLE dbprefs ADD COLUMN client_id INTEGER");
			db.execSQL("ALTER TABLE dbprefs ADD COLUMN low INTEGER;");
			db.execSQL("ALTER TABLE dbprefs ADD COLUMN high INTEGER;");
			db.execSQL("ALTER TABLE dbprefs ADD COLUMN blob BLOB");
		}

		ContentValues values = new ContentValues();
		values.put("client_id", defaultClientId);
		db.update("dbprefs", values, null, null);

		// Must follow the blanket client_id update above and run before resetHighestUsedAccountId.
		// Otherwise that update would overwrite the 0 set there.
		assignDbPrefsCategories(db);

		migrateTransportSettings(db, defaultClientId);

		resetHighestUsedAccountId(db);
	}

	private static void resetHighestUsedAccountId(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("client_id", 0);
		// Only highest_used_account_id gets client_id 0; every other existing row keeps the
		// default client.
		db.update("dbprefs", values, "key=?",
				new String[] { "highest_used_account_id" });
	}

	private static void migrateTransportSettings(SQLiteDatabase db,
			long defaultClientId) {

		// Only the first settings row with type 1 is moved. Its blob is written as a
		// Java-serialized byte[] into a Global dbprefs row of type 6. The source row stays in
		// settings. If no row matches, nothing is inserted.
		Cursor cursor = db.query("settings",
				new String[] { "value" }, "type"
						+ "="
						+ 1, null,
				null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					byte[] value = cursor.getBlob(0);

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ObjectOutputStream os = new ObjectOutputStream(bos);
					os.writeObject(value);

					ContentValues values = new ContentValues();
					values.put("account_id", 0);
					values.put("category",
							"Global");
					values.put("flags", 0);
					values.put("client_id", defaultClientId);
					values.put("key",
							"client.transport.settings");
					values.put("type",
							6);
					values.put("blob",
							bos.toByteArray());

					if (db.insert("dbprefs", null, values) != -1) {
						Log.i("Z7DBHelper",
								"Transport settings migrated from Setting to Dbprefs table");
					} else {
						Log.e("Z7DBHelper",
								"failed to migrate transport settings - unable to insert value to Dbprefs table");
					}

				}
			} catch (Exception e) {
				Log.e("Z7DBHelper",
						"failed to migrate transport settings - unable to read value from Settings table",
						e);
			} finally {
				cursor.close();
			}

		}
	}

	private static void assignDbPrefsCategories(SQLiteDatabase db) {

		for (String category : getDbPrefsCategories(db)) {
			String[] selectionArgs = { category };

			// Example: "Account-12" becomes category "Account" with account_id 12. A suffix that
			// is not a number makes parseInt throw out of the upgrade. Global rows get account_id
			// 0, and any other category keeps a null account_id.
			if (category.startsWith("Account-")) {
				int accountId = Integer
						.parseInt(category
								.substring("Account-"
										.length()));

				ContentValues values = new ContentValues();
				values.put("category",
						"Account");
				values.put("account_id", accountId);

				int numUpdated = db.update("dbprefs", values,
						"category" + "=?",
						selectionArgs);
				Log.d("Z7DBHelper", "updated " + numUpdated
						+ " preferences from category " + category
						+ " with value " + values);
			} else if (category.equalsIgnoreCase("Global")) {
				ContentValues values = new ContentValues();
				values.put("account_id", 0);

				int numUpdated = db.update("dbprefs", values,
						"category" + "=?",
						selectionArgs);
				Log.d("Z7DBHelper", "updated " + numUpdated
						+ " preferences from category " + category
						+ " with value " + values);
			}

		}
	}

	private static Set<String> getDbPrefsCategories(SQLiteDatabase db) {
		Set<String> categoryList = new HashSet<String>();

		Cursor cursor = db.query("dbprefs",
				new String[] { "category" }, null, null, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					categoryList.add(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		}
		return categoryList;
	}

	private void createAccountClientView(SQLiteDatabase db) {
		db.execSQL(CREATE_VIEW_ACCOUNT_CLIENT);
	}

	private void createEmailClientView(SQLiteDatabase db) {
		db.execSQL(CREATE_VIEW_EMAIL_CLIENT);
	}

	/**
	 * Reads at most one row, only to learn the column names. The names come from the query, so
	 * this also works on an empty table. Returns -1 when the column is absent.
	 */
	private int columnIndexOf(SQLiteDatabase db, String table, String column) {
		Cursor cursor = null;
		try {
			cursor = db.query(table, null, null, null, null, null, null, "1");
			return cursor.getColumnIndex(column);
		} finally {
			if (cursor != null)
				cursor.close();
		}

	}

	// Moves the values of *_SETTING_FLAG entries into the flags column of the
	// matching preferences and deletes those entries
	private void migrateFlags(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.query("dbprefs", new String[] {
					"_id", "key",
					"value", "category" },
					"key"
							+ " LIKE \""
							+ "%%_SETTING_FLAG"
							+ "\"", null, null, null, null);
			// All updates and deletes share this one transaction. An exception on any row leaves
			// it unmarked, so endTransaction rolls back every flag moved so far.
			db.beginTransaction();
			try {
				if (cursor != null && cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						ContentValues value = new ContentValues();
						value.put("flags", cursor.getInt(2));

						// Example: key "push_weekdays_SETTING_FLAG" with value 3 sets flags=3 on
						// the "push_weekdays" row of the same category, and then the flag row is
						// deleted. LIKE treats '_' as any single character. A key that matches the
						// pattern without the literal "_SETTING_FLAG" makes indexOf return -1, and
						// subSequence then throws.
						String key = cursor
								.getString(1)
								.subSequence(
										0,
										cursor.getString(
												1)
												.indexOf(
														"_SETTING_FLAG"))
								.toString();
						String whereClause = "category" + "=\""
								+ cursor.getString(3) + "\"";
						// The weekend days flag is shared by all weekend day
						// preferences
						if (key.equals("weekend_days")) {
							// One weekend_days flag is written to every key starting with
							// checkbox_weekend_ in that category.
							whereClause += " AND " + "key"
									+ " LIKE \""
									+ "checkbox_weekend_"
									+ "%%\"";

						} else {
							whereClause += " AND " + "key" + "=\""
									+ key + "\"";
						}
						db.update("dbprefs", value, whereClause, null);
						// delete flag info
						db.delete("dbprefs", "_id"
								+ "=" + cursor.getInt(0), null);
						cursor.moveToNext();
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.w("Z7DBHelper", "Error when migrating flags", e);
			}
			db.endTransaction();
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private void notifyServiceOfUpgrade(int dbPrefsVersion) {
		Intent serviceIntent = new Intent("com.valrevio.Z7.service.Z7SERVICE");
		// A service intent must name its package.
		serviceIntent.setPackage(context.getPackageName());
		// The extra carries the version recorded during the upgrade.
		serviceIntent.putExtra("handle_upgrade", dbPrefsVersion);
		context.startService(serviceIntent);
	}

	private void migrateMeetings(SQLiteDatabase db) {
		// Emails whose meet_state is not the default -1 are copied into meetings keyed by the
		// email's own _id. emails_cleanup_delete depends on that key to delete the meeting
		// together with its email. meetings must already exist, which is why case 43 creates it
		// first.
		Cursor result = db.query("emails", new String[] { "_id",
				"bb" }, "meet_state != -1",
				null, null, null, null);
		try {
			if (result != null) {
				// All rows share one transaction, nested in onUpgrade's. A nested transaction
				// that ends unmarked rolls back the whole upgrade, so a blob that fails to
				// deserialize only skips its own row: that email keeps its blob and gets no
				// meeting.
				db.beginTransaction();
				try {

					while (result.moveToNext()) {
						int id = result.getInt(0);

						ContentValues meetingValues;
						try {
							FeedEntry email = (FeedEntry) Serializer.deserialize(result
									.getBlob(1));
							CalendarItem req = new CalendarItem(email.getFeedEntry(Z7Constants.MEETING_REQUEST));

							meetingValues = new MeetingRequestData(
									id, req).toContentValues();
						} catch (Exception e) {
							Log.e("Z7DBHelper", "doMeetingMigration", e);
							continue;
						}

						db.insert("meetings", null, meetingValues);

						// Replace the email blob with a single zero byte.
						meetingValues = new ContentValues();
						meetingValues.put("bb", new byte[1]);

						db.update("emails", meetingValues, "_id =" + id,
								null);
					}

					db.setTransactionSuccessful();
				} catch (Exception e) {
					Log.e("Z7DBHelper", "doMeetingMigration", e);
				} finally {
					db.endTransaction();
				}
			}
		} finally {
			if (result != null)
				result.close();
		}

	}

	private void recreateDbPrefs(SQLiteDatabase db, boolean migrateFromShared) {
		Z7Logger.finest("Z7ContentProvider", "create db prefs onUpgrade: "
				+ migrateFromShared);
		// Dropping first discards every existing dbprefs row. When migrating, the shared prefs
		// files "Global" and "UIPrefs" both go to category Global, and "Account.7" goes to
		// "Account-7". Otherwise only the defaults are written.
		db.execSQL("DROP TABLE IF EXISTS dbprefs");
		db.execSQL(CREATE_TABLE_DBPREFS);
		if (migrateFromShared) {
			migrateSharedPrefs("Global", "Global", db);
			migrateSharedPrefs("UIPrefs", "Global", db);
			Cursor cursor = null;
			try {
				cursor = db.query("accounts", new String[] { "account_id" }, null, null, null, null,
						null);
				if (cursor != null && cursor.getCount() > 0
						&& cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						migrateSharedPrefs(
								"Account" + "."
										+ cursor.getInt(0),
								"Account" + "-"
										+ cursor.getInt(0), db);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		} else {
			writeDefaultPrefs(db);
		}
	}

	private void writeDefaultPrefs(SQLiteDatabase db) {
		Z7Logger.fine("Z7DBHelper", "Writing default values");
		DefaultPrefsLoader loader = new DefaultPrefsLoader();
		List<ContentValues> defaults = loader.loadDefaults();
		// A null list writes nothing. All defaults share one transaction, so an exception stores
		// none of them.
		if (defaults != null) {
			db.beginTransaction();
			try {
				for (ContentValues def : defaults) {
					db.insert("dbprefs", "key", def);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Z7Logger.severe("Z7DBHelper", "Error writing default values", e);
			} finally {
				db.endTransaction();
			}
		}
		Z7Logger.fine("Z7DBHelper", "Wrote default values");
	}

	private void migrateSharedPrefs(String prefName, String category,
			SQLiteDatabase db) {
		Z7Logger.finest("a", "migrate: " + prefName + " " + category);
		SharedPreferences instance = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		Map<String, ?> prefs = instance.getAll();
		Iterator<String> i = prefs.keySet().iterator();
		// One transaction per file. The file is cleared only after every insert ran without an
		// exception. On an exception the inserts are rolled back and the file is kept.
		db.beginTransaction();
		try {
			while (i.hasNext()) {
				String key = i.next();
				ContentValues value = new ContentValues();
				value.put("category", category);
				value.put("key", key);
				putPrefValue(prefs.get(key), value);
				db.insert("dbprefs", "key", value);
			}
			db.setTransactionSuccessful();
			// Clear the shared prefs file we have migrated
			instance.edit().clear().commit();
		} catch (Exception e) {
			Z7Logger.severe("Z7DBHelper",
					"Error Migrating Preferences - " + prefName, e);

		}
		db.endTransaction();

	}

	private void putPrefValue(Object value, ContentValues prefValue) {
		// Type codes: Integer 1, Long 2, Float 3, Boolean 4, String 5, byte[] 6. Code 6 is also
		// used for the migrated transport settings blob. Any other value type leaves type and
		// value unset, so the row holds only category and key.
		if (value instanceof Integer) {
			prefValue.put("type", 1);
			prefValue.put("value", (Integer) value);
		} else if (value instanceof Long) {
			prefValue.put("type", 2);
			prefValue.put("value", (Long) value);
		} else if (value instanceof Float) {
			prefValue.put("type", 3);
			prefValue.put("value", (Float) value);
		} else if (value instanceof Boolean) {
			prefValue.put("type", 4);
			prefValue.put("value", (Boolean) value);
		} else if (value instanceof String) {
			prefValue.put("type", 5);
			prefValue.put("value", (String) value);
		} else if (value instanceof byte[]) {
			prefValue.put("type", 6);
			prefValue.put("value", (byte[]) value);
		} else {
			Z7Logger.severe("Z7DBHelper",
					"Unexpected object type encountered when migrating shared preferences: "
							+ value.getClass());
		}
	}

	private void createSearchTable(SQLiteDatabase db) {
		// Drop and create, so a repeat call during an upgrade rebuilds the table with the current
		// columns. Nothing is lost, because the rows are cleared on every writable open anyway.
		db.execSQL("DROP TABLE IF EXISTS search");
		db.execSQL(CREATE_TABLE_SEARCH);
	}

	private void createAvatarsAndPresenceTables(SQLiteDatabase db) {
		// The contacts tables and avatars use IF NOT EXISTS, so a repeat call keeps their existing
		// rows and columns.
		createContactsTables(db);
		db.execSQL(CREATE_TABLE_AVATARS);
		db.execSQL(CREATE_TABLE_PRESENCE);
	}

	private void createContactsTables(SQLiteDatabase db) {
		final StringBuilder sb = new StringBuilder();

		// Create the Contacts table
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append("contacts");
		sb.append(" (");
		sb.append("_id").append(" INTEGER PRIMARY KEY,");
		sb.append("username").append(" TEXT,");
		sb.append("nickname").append(" TEXT,");
		sb.append("account").append(" INTEGER,");
		sb.append("contactList").append(" INTEGER,");
		sb.append("fromSubscriptionStatus").append(" INTEGER,");
		sb.append("toSubscriptionStatus").append(" INTEGER,");
		sb.append("rejected").append(" INTEGER,");
		sb.append("unread").append(" INTEGER");

		sb.append(");");
		db.execSQL(sb.toString());

		sb.delete(0, sb.length());

		// Create the Contact List table
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append("contactList");
		sb.append(" (");
		sb.append("_id").append(" INTEGER PRIMARY KEY,");
		sb.append("name").append(" TEXT,");
		sb.append("account")
				.append(" INTEGER");
		sb.append(");");
		db.execSQL(sb.toString());

		sb.delete(0, sb.length());

		// Create the Blocked List table
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append("blockedList");
		sb.append(" (");
		sb.append("_id").append(" INTEGER PRIMARY KEY,");
		sb.append("username").append(" TEXT,");
		sb.append("nickname").append(" TEXT,");
		sb.append("account").append(" INTEGER");
		sb.append(");");
		db.execSQL(sb.toString());

		// The Invitations table that the IM provider URIs read and write
		db.execSQL("CREATE TABLE IF NOT EXISTS invitations (_id INTEGER PRIMARY KEY,"
				+ "username TEXT,nickname TEXT,account INTEGER);");
	}

	private void createClientsTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_CLIENTS);
	}

	// Used for upgrading db
	private void dropAllTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS emails");
		db.execSQL("DROP TABLE IF EXISTS folders");
		db.execSQL("DROP TABLE IF EXISTS accounts");
		db.execSQL("DROP TABLE IF EXISTS search");
		db.execSQL("DROP TABLE IF EXISTS attachments");
		db.execSQL("DROP TABLE IF EXISTS email_extras");
		db.execSQL("DROP TABLE IF EXISTS sync");
		db.execSQL("DROP TABLE IF EXISTS service_info");
		db.execSQL("DROP TABLE IF EXISTS settings");
		db.execSQL("DROP TABLE IF EXISTS pending");
		db.execSQL("DROP TABLE IF EXISTS notification");
		db.execSQL("DROP TABLE IF EXISTS fieldmap");
		db.execSQL("DROP TABLE IF EXISTS resources");
		db.execSQL("DROP TABLE IF EXISTS contacts");
		db.execSQL("DROP TABLE IF EXISTS contactList");
		db.execSQL("DROP TABLE IF EXISTS blockedList");
		db.execSQL("DROP TABLE IF EXISTS invitations");
		db.execSQL("DROP TABLE IF EXISTS avatars");
		db.execSQL("DROP TABLE IF EXISTS presence");
		db.execSQL("DROP TABLE IF EXISTS messages");
		db.execSQL("DROP TABLE IF EXISTS chats");
		db.execSQL("DROP TABLE IF EXISTS clients");		
		db.execSQL("DROP TABLE IF EXISTS dbprefs");
		db.execSQL("DROP TABLE IF EXISTS easkeymap");
		db.execSQL("DROP TABLE IF EXISTS meetings");
		db.execSQL("DROP TABLE IF EXISTS calendar_folders");
		db.execSQL("DROP VIEW IF EXISTS account_client_view");
		db.execSQL("DROP VIEW IF EXISTS email_client_view");
	}

	/**
	 * Parses the first email address contained in the string to a
	 * Rfc822Token. Effectively converts "Doe, Jane" &lt;jane@mail.example&gt;
	 * to Doe, Jane&lt;jane@mail.example&gt;
	 * 
	 * @param contacts
	 *            A string with a list of addresses.
	 * @return Rfc822Token for the address at the beginning of the string.
	 */
	static Rfc822Token parseFirstAddress(String contacts) {
		Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(contacts);

		// Input with no address still returns a token, with empty name, address and comment, so
		// callers never get null.
		if (tokens.length > 0) {
			return tokens[0];
		} else {
			// contacts is empty, so we return dummy token.
			return new Rfc822Token("", "", "");
		}
	}
}
