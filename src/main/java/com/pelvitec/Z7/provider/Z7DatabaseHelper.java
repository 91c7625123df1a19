/*
 * Creates and migrates one SQLite database. It holds mail, folders, accounts, attachments, sync
 * state, settings, IM contacts, chats and presence, registered clients, preferences, meetings and
 * calendar folders. onCreate builds the whole current schema. It also adds triggers that carry
 * deletes from accounts, contacts, emails and folders to their dependent rows, and two views that
 * map accounts and emails to client ids. onUpgrade enters a fall-through switch at the stored
 * version and runs every later step in order, moving preferences from SharedPreferences files and
 * the settings table into dbprefs along the way. Unknown versions, or a missing embedded client,
 * drop the tables and rerun onCreate. Engine upgrade requests are collected during the switch and
 * sent to a service only after it ends, and each writable open empties the search table.
 */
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

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.service.ClientConfiguration;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.pim.Z7MeetingRequestData;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQLite helper that creates and upgrades the email database.
 */
class Z7DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Constructor
     * 
     * @param contxt The calling application's {@link Context}.
     */
    Z7DatabaseHelper(final Context contxt) {
        // The database file is email.db and the schema version is 51. SQLiteOpenHelper compares
        // this number with the version stored in the file to choose onCreate, onUpgrade or
        // neither. A null factory selects the default cursor factory. Raising the schema means
        // raising this number and adding a matching case to the switch in onUpgrade.
        super(contxt, "email.db", null, 51);
        // The context is kept for steps that run after construction: the package name for the
        // embedded client and the service intent, AccountManager lookups, and reading
        // SharedPreferences files during migration.
        mContext = contxt;
    }

    /**
     * Called when the database is created for the first time. This is where the creation of tables
     * and the initial population of the tables should happen.
     * 
     * @param db The database.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Both type suffixes end in a comma, so every column built with them must be followed by
        // another column or a constraint. The last column of each table spells out its type
        // without the comma so that the statement closes correctly.
        final String setTypeText = " TEXT,";
        final String setTypeSetting = " INTEGER,";

        //@formatter:off
        db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
             + "account_id"                  + setTypeSetting
             + "folder_id"                   + setTypeSetting
             + "bb"                          + " BLOB,"
             + "mesage_type"                 + setTypeSetting
             + "subject"                     + setTypeText
             + "_from"                       + setTypeText
             + "_from_email"                 + setTypeText
             + "_to"                         + setTypeText
             + "cc"                          + setTypeText
             + "bcc"                         + setTypeText
             + "delivery_time"               + setTypeText
             + "body"                        + setTypeText
             + "has_attachments"             + " SHORT DEFAULT 0,"
             + "meet_state"                  + " INTEGER DEFAULT -1,"
             + "message_content_type"        + setTypeText
             + "org_action"                  + setTypeSetting
             + "show_action"                 + setTypeSetting
             + "is_unread"                   + " BOOLEAN,"
             + "importance"                  + setTypeSetting
             + "org_id"                      + setTypeSetting
             + "followup_status"             + setTypeSetting
             + "is_receipt_pending"          + " BOOLEAN,"
             + "is_omit_receipt"             + " BOOLEAN,"
             + "missing_body"                + " INTEGER DEFAULT 0,"
             + "reply_to"                    + setTypeText
             + "created"                     + setTypeSetting
             + "modified"                    + setTypeSetting
             + "html_body"                   + setTypeText
             + "missing_html_body"           + " INTEGER DEFAULT 0,"
             + "unk_encoding"                + " INTEGER DEFAULT 0,"
             + "pr_userdata_native_email_id" + " TEXT"
             + ");");
        //@formatter:on

        db.execSQL("CREATE INDEX emailsDateIndex ON emails ("
                + "delivery_time" + ");");
        // emails gets single-column indexes on delivery_time, _from and subject. They are created
        // right after the table because an index needs its table to exist, and they disappear when
        // emails is dropped.
        db.execSQL("CREATE INDEX emailsFromIndex ON emails ("
                + "_from" + ");");
        db.execSQL("CREATE INDEX emailsSubjectIndex ON emails ("
                + "subject" + ");");

        //@formatter:off
        db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
             + "folder_id"                   + setTypeSetting
             + "account_id"                  + setTypeSetting
             + "content_id"                  + setTypeSetting
             + "special_id"                  + setTypeSetting
             + "name"                        + setTypeText
             + "kept_in_sync"                + " BOOLEAN,"
             + "created"                     + setTypeSetting
             + "modified"                    + " INTEGER"
             + ");");
      //@formatter:on


      //@formatter:off
      db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + "account_id"                 + setTypeSetting
              + "name"                       + " TEXT DEFAULT '',"
              + "allow_pwd_save"             + " BOOLEAN,"
              + "user_name"                  + setTypeText
              + "password"                   + setTypeText
              + "endpoint"                   + setTypeText
              + "email"                      + setTypeText
              + "enterprise"                 + setTypeText
              + "status"                     + setTypeSetting
              + "status2"                    + " INTEGER DEFAULT 1,"
              + "name_id"                    + setTypeText
              + "provision_name"             + setTypeText
              + "scope"                      + setTypeSetting
              + "url"                        + setTypeText
              + "last_sync"                  + setTypeSetting
              + "isp_server_id"              + setTypeSetting
              + "mode"                       + setTypeSetting
              + "do_certs"                   + " BOOLEAN,"
              + "is_expired"                 + " BOOLEAN,"
              + "is_exclusive"               + " BOOLEAN,"
              + "created"                    + setTypeSetting
              + "modified"                   + setTypeSetting
              + "service_states"             + " BLOB,"
              + "needs_pwd_save"             + " BOOLEAN DEFAULT 0,"
              + "im_mode"                    + setTypeSetting
              + "im_status"                  + setTypeText
              + "client_id"                  + " INTEGER NOT NULL,"
              + "am_type"                    + setTypeText
              + "am_name"                    + " TEXT"
              + ");");
        //@formatter:on

        createSearchTable(db);

        //@formatter:off
          db.execSQL("CREATE TABLE attachments (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                  + "file_name"              + setTypeText
                  + "display_name"           + setTypeText
                  + "mime_type"              + setTypeText
                  + "offset"                 + setTypeText
                  + "uri"                    + setTypeText
                  + "email_id"               + setTypeSetting
                  + "size"                   + setTypeSetting
                  + "est_size"               + setTypeSetting
                  + "bb"                     + " BLOB,"
                  + "pos"                    + setTypeSetting
                  + "status"                 + " INTEGER NOT NULL DEFAULT 0,"
                  + "created"                + setTypeSetting
                  + "modified"               + setTypeSetting 
                  + "content_id"             + " TEXT,"
                  + "can_download"           + " BOOLEAN DEFAULT 1,"
                  + "remote_location"        + " TEXT"
                  + ");");
        //@formatter:on

        //@formatter:off
        db.execSQL("CREATE TABLE sync (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "content_id"               + " SHORT,"
                + "account_id"               + setTypeSetting
                + "change_key"               + " BLOB,"
                + "date_type"                + " SHORT,"
                + "folder_id"                + setTypeSetting
                + "local_id"                 + setTypeSetting
                + "extra_folder_id"          + setTypeSetting
                + "sync_id"                  + setTypeSetting
                + "local_count"              + setTypeSetting
                + "remote_count"             + setTypeSetting
                + "state_flags"              + setTypeSetting
                + "created"                  + setTypeSetting
                + "modified"                 + " INTEGER"
                + ");");
        //@formatter:on

        //@formatter:off
        db.execSQL("CREATE TABLE service_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_id"               + setTypeSetting
                + "content_id"               + setTypeSetting
                + "datastore_count"          + setTypeSetting
                + "created"                  + setTypeSetting
                + "modified"                 + setTypeSetting
                + "UNIQUE(" + "account_id" + "," + "content_id" + ")"
                + ");");
        //@formatter:on

        //@formatter:off
        db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_id"               + setTypeSetting
                + "content_id"               + setTypeSetting
                + "context_id"               + setTypeSetting
                + "property"                 + setTypeSetting
                + "type"                     + setTypeSetting
                + "value"                    + " BLOB,"
                + "value2"                   + " BLOB,"
                + "desc"                     + " TEXT, "

                + "created"                  + setTypeSetting
                + "modified"                 + " INTEGER"
                + ");");
        //@formatter:on

        //@formatter:off
        db.execSQL("CREATE TABLE pending (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_id"               + setTypeSetting
                + "type"                     + setTypeSetting
                + "folder_id"                + " BLOB,"
                + "si_id"                    + " BLOB,"
                + "si_item"                  + " BLOB,"
                + "si_ck"                    + " BLOB,"
                + "created"                  + setTypeSetting
                + "modified"                 + " INTEGER"
                + ");");
        //@formatter:on

        //@formatter:off
        db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_id"               + setTypeSetting
                + "date"                     + setTypeSetting
                + "title"                    + setTypeText
                + "desc"                     + setTypeText
                + "type"                     + setTypeSetting
                + "m_id"                     + setTypeSetting
                + "created"                  + setTypeSetting
                + "modified"                 + " INTEGER"
                + ");");
        //@formatter:on

        //@formatter:off
        db.execSQL("CREATE TABLE fieldmap (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_id"               + setTypeSetting
                + "contact_id"               + setTypeSetting
                + "mappings"                 + " BLOB,"
                + "created"                  + setTypeSetting
                + "modified"                 + " INTEGER"
                + ");");
        //@formatter:on


        //@formatter:off
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "packet_id"                + setTypeText
                + "contact"                  + setTypeText
                + "account"                  + setTypeSetting
                + "body"                     + setTypeText
                + "date"                     + setTypeSetting
                + "type"                     + setTypeSetting
                + "err_code"                 + " INTEGER NOT NULL DEFAULT 0,"
                + "err_msg"                  + " TEXT"
                + ");");
        //@formatter:on

        //@formatter:off
        db.execSQL("CREATE TABLE chats (_id INTEGER PRIMARY KEY,"
                + "contact_id"               + " INTEGER UNIQUE,"
                + "jid_resource"             + " TEXT,"
                + "groupchat"                + " INTEGER,"
                + "last_unread_message"      + setTypeText
                + "last_message_date"        + " INTEGER DEFAULT NULL,"
                + "unsent_composed_message"  + " TEXT,"
                + "shortcut"                 + setTypeSetting
                + "unread"                   + " INTEGER"
                + ");");
        //@formatter:on

        createImTables(db);
        // createImTables must run before the contact_cleanup trigger below, because that trigger
        // is declared ON contacts and its target table must already exist. It also creates avatars
        // and presence, which account_cleanup empties per account.
        createClientsTable(db);
        // false makes createZ7DBPrefsTable treat this as a fresh database, so after building
        // dbprefs it writes the engine defaults instead of migrating SharedPreferences files.
        createZ7DBPrefsTable(db, false);
        createResourcesTable(db);

        //@formatter:off
        db.execSQL("CREATE TRIGGER account_cleanup DELETE ON accounts BEGIN "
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
                + "END;");
        //@formatter:on

        //@formatter:off
        db.execSQL("CREATE TRIGGER contact_cleanup DELETE ON contacts"
                + " BEGIN"
                + " DELETE FROM messages WHERE contact = old.username"
                + " AND account = old.account;"
                + " DELETE FROM avatars WHERE contact = old.username"
                + " AND account_id = old.account;"
                + " DELETE FROM chats WHERE contact_id = old._id;"
                + " END;");
        //@formatter:on

        createMeetingsTable(db);
        // These calls follow every table they touch, because triggers are declared on emails and
        // folders. createAccountClientView must also precede createEmailClientView, since the
        // email view selects from the account view.
        createEmailsCleanupTrigger(db);
        createFolderCleanupTrigger(db);
        createAccountClientView(db);
        createEmailClientView(db);
        createEasKeyMapTable(db);
        createCalendarFoldersTable(db);
        createEmailExtraTable(db);
    }

    /**
     * email_extras stores key/value rows tied to an email through email_id, with an index on key.
     * The trigger made here deletes an email's extras when the email row is deleted, so extras
     * need no separate cleanup. The upgrade from 45 calls this as well.
     */
    private void createEmailExtraTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE email_extras ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "email_id" + " INTEGER NOT NULL, "
                + "key" + " STRING, "
                + "value" + " STRING "
                + ");");
        // The concatenation yields the index name email_extraskeyIndex on the key column.
        db.execSQL("CREATE INDEX email_extras" + "key"
                + "Index ON " + "email_extras" + " ("
                + "key" + ");");

        // Trigger to delete corresponding items when an email is deleted
        //@formatter:off
        db.execSQL("CREATE TRIGGER " + "email_extras" + "_cleanup"
                + " DELETE ON emails"
                + " BEGIN"
                + " DELETE FROM " + "email_extras"
                + " WHERE " + "email_id" + " = old._id;"
                + "END;");
        //@formatter:on
    }

    /**
     * A meetings row shares its _id with the email it belongs to. doMeetingMigration inserts rows
     * that way, and emails_cleanup_delete removes a meeting by matching _id against the deleted
     * email. status defaults to -1 and startTime must be given.
     */
    private void createMeetingsTable(SQLiteDatabase db) {
        //@formatter:off
        db.execSQL("CREATE TABLE meetings (_id INTEGER PRIMARY KEY, "
                + "status" + " INTEGER DEFAULT -1, "
                + "startTime" + " INTEGER NOT NULL, "
                + "location" + " STRING, "
                + "appointment" + " BLOB "
                + ");");
        //@formatter:on
    }

    /**
     * Built on fresh installs and by the upgrade from 36. Every column except _id and timestamp is
     * declared STRING, which SQLite gives numeric affinity because the name contains none of INT,
     * CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB.
     */
    private void createResourcesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE resources ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "resource_uid" + " STRING, "
                + "resource_base_id" + " STRING, "
                + "provisioning_id" + " STRING, "
                + "locale" + " STRING, "
                + "content_type" + " STRING, "
                + "timestamp" + " INTEGER, "
                + "_data" + " STRING"
                + ");");
    }

    /**
     * Used only by the upgrade from 37. It sets status2 to 1 on every existing account, the same
     * value new rows get from the column default in onCreate.
     */
    private void updateOnlineState(SQLiteDatabase db) {
        //@formatter:off
        db.execSQL("UPDATE accounts SET " + "status2" + "=1;");
        //@formatter:on
    }

    private void createFolderCleanupTrigger(SQLiteDatabase db) {
        // date_type 1 marks folder sync rows, content_id 256 marks email folders
        //@formatter:off
        db.execSQL("DROP TRIGGER IF EXISTS folders_cleanup_delete");
        // Deleting a folder removes three things within the same account: its sync rows with
        // date_type 1, the emails whose folder_id is its _id when the folder's content_id is 256,
        // and any folders whose folder_id points to it with the same content_id. The DROP before
        // it lets onCreate and the upgrade from 29 or 30 both call this without an
        // existing-trigger error.
        db.execSQL("CREATE TRIGGER folders_cleanup_delete"
                + " DELETE ON folders"
                + " BEGIN"
                + " DELETE FROM sync WHERE local_id = old._id AND date_type = "
                + 1 + " AND account_id = old.account_id;"
                + "DELETE FROM emails WHERE folder_id = old._id "
                + " AND old.content_id = " + 256
                + " AND account_id = old.account_id;"
                + "DELETE FROM folders WHERE folder_id = old._id"
                + " AND content_id = old.content_id"
                + " AND account_id = old.account_id;"
                + "END;");
        //@formatter:on
    }

    /**
     * The DROP IF EXISTS lets onCreate, the upgrade from 29 or 30 and the step from 43 all call
     * this without failing; each call replaces whatever trigger of this name is present.
     */
    private void createEmailsCleanupTrigger(SQLiteDatabase db) {
        //@formatter:off
        db.execSQL("DROP TRIGGER IF EXISTS emails_cleanup_delete");
        // When an email row is deleted, this removes the sync rows for it: local_id equal to the
        // email's _id, content_id 256, the same account_id and date_type 101. A sync row that
        // differs in any of these is kept. The trigger then removes the email's attachments and
        // its meeting.
        db.execSQL("CREATE TRIGGER emails_cleanup_delete"
                + " DELETE ON emails"
                + " BEGIN"

                // Remove sync (state) rows relating the deleted email and account
                + " DELETE FROM sync"
                + " WHERE local_id = old._id"
                + " AND content_id = " + 256
                + " AND account_id = old.account_id"
                + " AND date_type = " + 101 + " ;"

                // Remove attachment rows relating the deleted email
                + "DELETE FROM attachments WHERE email_id = old._id;"

                // Remove meeting row relating to the deleted email
                + " DELETE FROM meetings WHERE _id = old._id;"

                + "END;");
      //@formatter:on
    }

    /**
     * Clears the search table each time a writable database is opened.
     * 
     * @param db The database.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A read-only handle cannot run DELETE, so the search table is emptied only on writable
        // opens. Every writable session therefore starts with no search rows.
        if (!db.isReadOnly()) {
            Log.i("Z7DBHelper", "DELETE TABLE search");
            db.execSQL("DELETE FROM search");
        }
    }

    /**
     * Called when the database needs to be upgraded. The implementation should DROP old tables,
     * ALTER existing tables, or whatever is necessary to bring the database to the new version.
     * 
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.i("Z7DBHelper", "DB VERSION UPGRADE FROM " + oldVersion + " TO " + newVersion);

        // Collects engine upgrade requests across the fall-through cases, so the service is
        // started once, after every schema step has run.
        EngineFromVersion engineFromVersion = new EngineFromVersion();

        /*
         * Cases DO fall through to allow database versions to be upgraded incrementally.
         */
        switch (oldVersion) {
            // The cases have no break until the one for 50, so a database enters at its own
            // version and runs every later step in order. For example, a database at 41 adds
            // remote_location and easkeymap, then runs the client migration, calendar folders,
            // email extras and the added_to_cal check. Versions without a case, such as those
            // below 18 or from 46 to 49, go to default.
            case 18:
            case 19:
                // Chats table add unread column
                db.execSQL("ALTER TABLE chats ADD COLUMN unread INTEGER;");
                // Contacts table add unread column
                db.execSQL("ALTER TABLE contacts ADD COLUMN unread INTEGER;");
            case 20:
                db.execSQL("ALTER TABLE accounts ADD COLUMN provision_name TEXT;");
            case 21:
            case 22:
                // presence is dropped first so that createImTables, which only creates missing
                // tables, builds it with the current columns. contacts, contactList, blockedList
                // and avatars are kept if they already exist.
                db.execSQL("DROP TABLE IF EXISTS presence;");
                createImTables(db);
            case 23:
            case 24:
                // createSearchTable drops search before creating it, so this and the later call in
                // the step from 43 each leave an empty table with the current columns.
                createSearchTable(db);
            case 25:
            case 26:
                db.execSQL("ALTER TABLE attachments ADD COLUMN can_download BOOLEAN DEFAULT 1;");
            case 27:
            case 28:
                db.execSQL("ALTER TABLE emails ADD COLUMN _from_email TEXT;");
            case 29:
            case 30:
                createEmailsCleanupTrigger(db);
                createFolderCleanupTrigger(db);
            case 31:
                db.execSQL("ALTER TABLE attachments ADD COLUMN display_name TEXT;");
            case 32:
            case 33:
                // Marks the first part of the engine upgrade. EngineFromVersion keeps the lowest
                // mark, so a database starting at 32 or 33 still reports 0 even though the step
                // from 44 later marks 1.
                engineFromVersion.mark(0); // first part of engine upgrade
            case 34:
                // true rebuilds dbprefs and fills it from SharedPreferences files instead of
                // writing engine defaults. The DROP inside discards any dbprefs rows already
                // present.
                createZ7DBPrefsTable(db, true);
            case 35:
                // the flags column may already exist
                if (columnIndex(db, "dbprefs",
                        "flags") < 0) {
                    db.execSQL("ALTER TABLE " + "dbprefs"
                            + " ADD COLUMN " + "flags" + " INTEGER;");
                }
                // Must follow the column check, because it writes the flags column and deletes the
                // *_SETTING_FLAG rows it reads.
                migrateDBPrefsFlags(db);
            case 36:
                createResourcesTable(db);
            case 37:
              // After this, every account row has status2 = 1.
              updateOnlineState(db);
            case 38:
            case 39:
                db.execSQL("ALTER TABLE " + "emails" + " ADD COLUMN "
                        + "pr_userdata_native_email_id" + " TEXT;");
            case 40:
                // Reads the Global and Account-N categories written by the step from 34. It must
                // run before migrateDbprefCategories in the step from 43, which renames Account-N
                // to Account.
                migrateGeneralPrefsToPerAccountPrefs(db);
            case 41:
            case 42:
                db.execSQL("ALTER TABLE attachments ADD COLUMN " + "remote_location" + " TEXT;");
                createEasKeyMapTable(db);
            // The braces only scope embeddedClientId to this case; control still falls through
            // into the case for 44 afterwards.
            case 43: {
                db.execSQL("DROP TABLE IF EXISTS thirdpartapps");
                createClientsTable(db);

                // The embedded client row is inserted into clients, and its generated id becomes
                // the owner of every existing account and pref. A negative result means no
                // configuration was found, the insert failed, or an exception was caught.
                long embeddedClientId = createClientIdForEmbeddedClient(db);
                if (embeddedClientId < 0l) {
                    Log.w("Z7DBHelper", "No embedded client found to migrate accounts to, recreating DB");
                    // Without a client id the accounts cannot be moved to a client, so the known
                    // tables are dropped and onCreate builds the current schema. The return then
                    // skips the remaining cases and any engine migration already marked.
                    destroyOldTables(db);
                    onCreate(db);
                    return; // the database was recreated from scratch
                }

                // Order matters here. The client_id, am_type and am_name columns must exist before
                // migrateAmAccounts fills them and before the views, which select client_id, are
                // created. The dbprefs migration then tags prefs with the client, and
                // saveEngineDefaultsToDbPrefs adds default rows on top.
                migrateAccountsToEmbeddedClient(db, embeddedClientId);
                migrateAmAccounts(db);
                createAccountClientView(db);
                createEmailClientView(db);
                migrateDBPrefsForAccountAndClientId(db, embeddedClientId);
                saveEngineDefaultsToDbPrefs(db);

                // search is rebuilt with the current columns, including the non-null client_id.
                // meetings must exist before doMeetingMigration fills it, and the emails trigger
                // is recreated here so that its current body, which also deletes meetings, is in
                // place.
                createSearchTable(db);
                createMeetingsTable(db);
                createEmailsCleanupTrigger(db);
                doMeetingMigration(db);
             }
            case 44:
                createCalendarFoldersTable(db);
                // Second part of the engine upgrade. It is kept only when no earlier case marked
                // 0.
                engineFromVersion.mark(1); // second part of engine upgrade
            case 45:
                createEmailExtraTable(db);
            case 50:
                // The column check lets two kinds of database share this case without a
                // duplicate-column error: one entering at 50, and one that just ran
                // createCalendarFoldersTable from 44, which already includes added_to_cal.
                if (columnIndex(db, "calendar_folders", "added_to_cal") < 0) {
                    db.execSQL("ALTER TABLE " + "calendar_folders" +
                            " ADD COLUMN " + "added_to_cal" + " INTEGER DEFAULT 1;");
                }
                // The only break in the chain, so every supported version ends its upgrade here.
                break;
            default:
                Log.w("Z7DBHelper", "Couldn't upgrade db from " + oldVersion + ". Destroying old data.");

                // destroyOldTables drops the listed tables and onCreate rebuilds them empty, so a
                // database at an unrecognised version loses its data instead of being partly
                // migrated.
                destroyOldTables(db);
                onCreate(db);
                break;
        }

        // don't launch engine service until after the DB upgrades have happened
        if (engineFromVersion.isSet()) {
            // Sends the earliest requested engine part to the service. This is reached only when
            // the switch completes, never after the early return in case 43.
            doEngineMigration(engineFromVersion.get());
        }
    }

    /**
     * Holds which (if any) part of an engine upgrade was requested during a DB upgrade. Marking a
     * value will retain the 'earliest' upgrade request, thus the 'first part' upgrade request will
     * override a 'second part' upgrade request. An unset value has no upgrade request.
     */
    private static class EngineFromVersion {
        /**
         * -1 is the unset marker, so isSet stays false until mark is first called.
         */
        private int version = -1;

        /**
         * Keeps the lowest value seen. For example, mark(1) then mark(0) leaves 0, and mark(0)
         * then mark(1) also leaves 0.
         */
        public void mark(int v) {
            if (!isSet() || v < version) {
                version = v;
            }
        }

        public int get() {
            return version;
        }

        public boolean isSet() {
            return version != -1;
        }
    }

    /**
     * calendar_folders keeps per-account calendar folders with a local id, default and synced
     * flags, a sync_data blob and timestamps. It is created on fresh installs and by the upgrade
     * from 44.
     */
    private void createCalendarFoldersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + "calendar_folders"
                + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_id" + " INTEGER, "
                + "local_id" + " INTEGER, "
                + "is_default" + " INTEGER, "
                + "is_synced" + " INTEGER, "
                + "sync_data" + " BLOB, "
                + "added_to_cal" + " INTEGER, "
                + "created" + " INTEGER, "
                + "modified" + " INTEGER "
                + ");");
    }

    /**
     * easkeymap maps a server key string to a local integer key for each account, with an optional
     * guid that defaults to NULL.
     */
    private void createEasKeyMapTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE easkeymap(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER,"
                + " server_key TEXT, local_key INTEGER, guid TEXT DEFAULT NULL);");
    }

    /**
     * Returns the new clients row id, or -1 when no configuration exists for this package, when
     * parsing throws, or when insert fails. The caller treats any negative value as a reason to
     * rebuild the database.
     */
    private long createClientIdForEmbeddedClient(SQLiteDatabase db) {
        long id = -1l;
        try {
            // the embedded client is looked up by this application's package name
            String myPackage = mContext.getPackageName();
            ClientConfiguration c = ClientConfiguration.parseClientConfig(mContext, myPackage);

            if (c == null) {
                Log.e("Z7DBHelper", "[createClientIdForEmbeddedClient] Could not find an embedded client");
            } else {
                ContentValues cv = c.getAsContentValues();
                // insert returns -1 if a unique constraint on permission or package_name rejects
                // the row.
                long clientId = db.insert("clients", null, cv);
                id = clientId;
            }
        } catch (Exception e) {
            Log.w("Z7DBHelper", "[createClientIdForEmbeddedClient]", e);
        }

        return id;
    }

    /**
     * Adds the three columns the current accounts schema has, then assigns every existing account
     * to the embedded client with an update that has no where clause. client_id is added without
     * NOT NULL because SQLite's ADD COLUMN cannot add a NOT NULL column without a non-null
     * default.
     */
    private void migrateAccountsToEmbeddedClient(SQLiteDatabase db, long embeddedClientId) {
        //@formatter:off
        db.execSQL("ALTER TABLE accounts ADD COLUMN client_id INTEGER;");
        db.execSQL("ALTER TABLE accounts ADD COLUMN am_type TEXT;");
        db.execSQL("ALTER TABLE accounts ADD COLUMN am_name TEXT;");
        //@formatter:on

        ContentValues cv = new ContentValues();
        cv.put("client_id", Long.valueOf(embeddedClientId));
        int count = db.update("accounts", cv, null, null);
        Log.d("Z7DBHelper", "migrated " + count + " accounts to clientId " + embeddedClientId);
    }

    /**
     * Updates the account manager data for all the accounts in accounts table in the database
     * 
     * @param db The database
     */
    private void migrateAmAccounts(SQLiteDatabase db) {
        // Matches are collected first and written only after the cursor is closed, so no update
        // runs while the accounts cursor is still open.
        Map<Integer, Account> foundAmAccounts = new HashMap<Integer, Account>();
        AccountManager am = AccountManager.get(mContext);
        // getAccounts returns accounts of every type. Matching is done only on the
        // account_internal_id user data, not on account type.
        Account[] accounts = am.getAccounts();

        String[] projection = new String[] { "account_id" };
        Cursor c = db.query("accounts", projection, null, null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int acctId = c.getInt(0);
                    // Accounts with no matching AccountManager entry keep am_name and am_type as
                    // NULL.
                    Account found = findAccount(am, accounts, acctId);
                    Log.d("Z7DBHelper", "AM account match from accountId " + acctId + ": " + found);

                    if (found != null) {
                        foundAmAccounts.put(acctId, found);
                    }
                }
            } finally {
                c.close();
            }
        }

        for (Integer accountId : foundAmAccounts.keySet()) {
            Account amAccount = foundAmAccounts.get(accountId);
            Log.d("Z7DBHelper", "Account ID " + accountId + " matched with am account " + amAccount);

            ContentValues cv = new ContentValues();
            cv.put("am_name", amAccount.name);
            cv.put("am_type", amAccount.type);
            // accountId comes from the accounts table as an Integer, so the where clause reads,
            // for example, account_id=7.
            String where = "account_id" + "=" + accountId;
            db.update("accounts", cv, where, null);
        }
    }

    /**
     * Looks through the list of Account Manager accounts to find an account with an internal
     * <code>account_internal_id</code> user data value that matches the value on the
     * target account.
     * 
     * @param am The account manager
     * @param accounts The list of accounts to use for the search
     * @param targetAccountId The account id number to match
     * @return An account whose <code>account_internal_id</code> value matches, or <code>null</code>
     *         if a matching account cannot be found.
     */
    private Account findAccount(AccountManager am, Account[] accounts, int targetAccountId) {
        // Returns the first account whose parsed user data equals the target. getUserData is
        // called once per account on every search, so N database rows checked against M system
        // accounts make up to N×M lookups.
        for (Account account : accounts) {
            int accountId = getAccountIdFromUserData(am, account);
            if (accountId == targetAccountId) {
                return account;
            }
        }

        return null;
    }

    /**
     * Returns -1 when the user data is missing, is not an integer, or cannot be read because the
     * call throws.
     */
    private int getAccountIdFromUserData(AccountManager am, Account account) {
        int accountInternalId = -1;

        try {
            String aId = am.getUserData(account, "account_internal_id");
            if (aId != null) {
                try {
                    accountInternalId = Integer.parseInt(aId);
                } catch (NumberFormatException nfe) {
                    Log.e("Z7DBHelper", "invalid value in AM account user data", nfe);
                }
            }
        } catch (Exception e) {
            // no readable user data, keep -1
        }
        return accountInternalId;
    }

    /**
     * Copies global prefs into each account's own category, e.g. "Account-7" for account 7. Only
     * keys in getAccountPreferenceKeys are copied, and only when that account has no row for the
     * key yet, so existing per-account values win.
     */
    private void migrateGeneralPrefsToPerAccountPrefs(SQLiteDatabase db) {
        // Keys outside getAccountPreferenceKeys stay only in the Global category.
        Map<String, ContentValues> globalPrefs = getOldPrefs(db, "Global");

        // copy the global prefs into each account's prefs
        Cursor c = null;
        try {
            String[] accountCol = { "account_id" };
            c = db.query("accounts", accountCol, null, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                final Set<String> migratedKeys = getAccountPreferenceKeys();
                while (!c.isAfterLast()) {
                    // Each account's existing prefs are loaded so that any key the account already
                    // holds is left untouched.
                    int accId = c.getInt(c.getColumnIndex("account_id"));
                    Map<String, ContentValues> accPrefs = getOldPrefs(db, "Account" + "-" + accId);
                    for (Map.Entry<String, ContentValues> prefKeyVal : globalPrefs.entrySet()) {
                        if (!accPrefs.containsKey(prefKeyVal.getKey()) &&
                                migratedKeys.contains(prefKeyVal.getKey())) {
                            // Each insert runs in its own transaction, so a failed insert is
                            // logged and the loop moves on to the next key.
                            db.beginTransaction();
                            try {
                                // add the account to the key-value set
                                ContentValues cv = globalPrefs.get(prefKeyVal.getKey());
                                cv.put("category", "Account" + "-" + accId);
                                cv.put("key", prefKeyVal.getKey());
                                // add it to the database
                                db.insert("dbprefs", "key", cv);
                                db.setTransactionSuccessful();
                            } catch (Exception e) {
                                Z7Logger.e("Z7DBHelper", "Error when insert data into dbprefs");
                            } finally {
                                db.endTransaction();
                            }
                        }
                    }
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            Z7Logger.e("Z7DBHelper", "Error when migrate general prefs to 'per account' db settings", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The keys copied from Global into each account. A new per-account key must be listed here to
     * be migrated.
     */
    private Set<String> getAccountPreferenceKeys() {
        Set<String> keys = new HashSet<String>();
        keys.add("push_default_always_on_home");
        keys.add("push_weekdays");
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
        keys.add("pref_truc_time");
        keys.add("pref_trunc_size");
        keys.add("pref_email_format");
        keys.add("checkbox_use_sig_new_emails");
        keys.add("edittext_preference_user_sig");
        keys.add("hidden_pref_max_attachment_size");
        keys.add("edittext_preference_sender_name");
        return keys;
    }

    private Map<String, ContentValues> getOldPrefs(SQLiteDatabase db, String category) {
        Map<String, ContentValues> result = new HashMap<String, ContentValues>();
        Cursor c = null;
        try {
            // read stored prefs
           String[] projection = { "type", "key", "value", "flags" };
           String[] selectionArgs = { category };

           c = db.query("dbprefs", projection, "category" + "=?",
                   selectionArgs, null, null, null);
           if (c != null) {
               try {
                   if (c.moveToFirst()) {
                       while (!c.isAfterLast()) {
                           ContentValues cv = new ContentValues();
                           // store pref value into a content value
                           cv.put("type", c.getInt(c.getColumnIndex("type")));
                           cv.put("value", c.getString(c.getColumnIndex("value")));
                           cv.put("flags", c.getInt(c.getColumnIndex("flags")));
                           // If a category holds the same key twice, the row read last wins.
                           result.put(c.getString(c.getColumnIndex("key")), cv);
                           c.moveToNext();
                       }
                   }
               } catch (Exception e) {
                   // An error partway through returns whatever rows were collected before it.
                   Z7Logger.e("Z7DBHelper", "Error when get old prefs with category: " + category, e);
               }
           }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * The ALTERs are skipped when dbprefs already has account_id. That is the case when
     * createZ7DBPrefsTable rebuilt the table in the step from 34 during the same upgrade.
     */
    private void migrateDBPrefsForAccountAndClientId(SQLiteDatabase db, long embeddedClientId) {
        //@formatter:off
        if (columnIndex(db, "dbprefs", "account_id") < 0) {
            db.execSQL("ALTER TABLE " + "dbprefs" + " ADD COLUMN " + "account_id" + " INTEGER;");
            db.execSQL("ALTER TABLE " + "dbprefs" + " ADD COLUMN " + "client_id" + " INTEGER");
            db.execSQL("ALTER TABLE " + "dbprefs" + " ADD COLUMN " + "low" + " INTEGER;");
            db.execSQL("ALTER TABLE " + "dbprefs" + " ADD COLUMN " + "high" + " INTEGER;");
            db.execSQL("ALTER TABLE " + "dbprefs" + " ADD COLUMN " + "blob" + " BLOB");
        }
        //@formatter:on

        ContentValues cv = new ContentValues();
        cv.put("client_id", Long.valueOf(embeddedClientId));
        // Every existing pref row, whatever its category, is first tagged with the embedded
        // client. The calls below then set account ids, add the transport row, and move
        // highest_used_account_id to client 0.
        db.update("dbprefs", cv, null, null);

        migrateDbprefCategories(db);
        migrateTransportSettings(db, embeddedClientId);
        makeHighestAccountUsedToEngineGlobal(db);

    }

    /**
     * Runs last in migrateDBPrefsForAccountAndClientId, so the blanket client_id update before it
     * cannot overwrite the 0 it sets.
     */
    private static void makeHighestAccountUsedToEngineGlobal(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("client_id", 0 /*A client ID of 0 is used as the engine-global flag*/);
        db.update("dbprefs", cv, "key" + "=?", new String[] {"highest_used_account_id"});

    }

    private static void migrateTransportSettings(SQLiteDatabase db, long embeddedClientId) {
        // Only the first settings row with type 1 is migrated. Any further rows of that type stay
        // in settings only.
        Cursor c = db.query("settings",
                new String[] { "value" },
                "type" + "=" + 1,
                null, null, null, null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    byte[] data = c.getBlob(0);

                    // The raw blob is wrapped with Java serialization as a byte[] object. The new
                    // row uses type 6, the code addValueAndType gives byte arrays, and stores the
                    // bytes in the blob column instead of value.
                    ByteArrayOutputStream outs = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(outs);
                    out.writeObject(data);

                    ContentValues cv = new ContentValues();
                    // account_id 0 and category Global match what migrateDbprefCategories gives
                    // engine-global prefs, but this row keeps the embedded client id rather than
                    // 0.
                    cv.put("account_id", 0);
                    cv.put("category", "Global");
                    cv.put("flags", 0);
                    cv.put("client_id", embeddedClientId);
                    cv.put("key", "client.transport.settings");
                    cv.put("type", 6);
                    cv.put("blob", outs.toByteArray());

                    long id = db.insert("dbprefs", null, cv);

                    if (id != -1l) {
                        Log.i("Z7DBHelper", "Transport settings migrated from Setting to Dbprefs table");
                    } else {
                        Log.e("Z7DBHelper", "failed to migrate transport settings - unable to insert value to Dbprefs table");
                    }
                }
            } catch (Exception e) {
                Log.e("Z7DBHelper", "failed to migrate transport settings - unable to read value from Settings table", e);
            } finally {
                c.close();
            }
        }
    }

    /**
     * Example: category Account-12 becomes category Account with account_id 12. Global, in any
     * letter case, keeps its name and gets account_id 0. Any other category is left as it is. A
     * suffix after Account- that is not an integer makes parseInt throw, and nothing here catches
     * it.
     */
    private static void migrateDbprefCategories(SQLiteDatabase db) {
        Set<String> cats = findDbprefCategories(db);

        for (String cat : cats) {
            String[] whereArgs = { cat };

            if (cat.startsWith("Account-")) {
                // per-account prefs move to the "Account" category with their account ID
                int accountId = Integer.parseInt(cat.substring("Account-".length()));

                ContentValues cv = new ContentValues();
                cv.put("category", "Account");
                cv.put("account_id", accountId);

                int count = db.update("dbprefs", cv, "category" + "=?", whereArgs);
                Log.d("Z7DBHelper", "updated " + count + " preferences from category " + cat + " with value " + cv);
            } else if (cat.equalsIgnoreCase("Global")) {
                // engine global prefs now use account ID of 0

                ContentValues cv = new ContentValues();
                cv.put("account_id", 0);
                int count = db.update("dbprefs", cv, "category" + "=?", whereArgs);
                Log.d("Z7DBHelper", "updated " + count + " preferences from category " + cat + " with value " + cv);
            }
        }
    }

    /**
     * Collected into a set, so each distinct category is handled once, however many rows share it.
     */
    private static Set<String> findDbprefCategories(SQLiteDatabase db) {
        Set<String> cats = new HashSet<String>();

        Cursor c = db.query("dbprefs", new String[] { "category" }, null, null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    cats.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }

        return cats;
    }

    /**
     * Builds SELECT account_id AS account_id_in_view,client_id FROM accounts. The rename keeps the
     * account column from clashing with emails.account_id when the email view joins the two.
     */
    private void createAccountClientView(SQLiteDatabase db) {
        //@formatter:off
        db.execSQL("CREATE VIEW " + "account_client_view" + " AS"
                + ' ' + "SELECT" + ' ' + "account_id" + ' ' + "AS" + ' ' + "account_id_in_view"
                + ',' + "client_id"
                + ' ' + "FROM" + ' ' + "accounts");
        //@formatter:on
    }

    /**
     * Builds SELECT emails._id AS emails_renamed_id,client_id FROM emails,account_client_view
     * WHERE emails.account_id=account_id_in_view, which gives each email the client of its
     * account. Emails whose account has no accounts row do not appear.
     */
    private void createEmailClientView(SQLiteDatabase db) {
        //@formatter:off
        db.execSQL("CREATE VIEW " + "email_client_view" + " AS"
                + ' ' + "SELECT" + ' ' + inTable("emails", "_id")
                + ' ' + "AS" + ' ' + "emails_renamed_id"
                + ',' + "client_id"
                + ' ' + "FROM" + ' ' + "emails" + ',' + "account_client_view"
                + ' ' + "WHERE" + ' ' + inTable("emails", "account_id") + '=' + "account_id_in_view");
        //@formatter:on
    }

    /**
     * Queries every column with limit 1 and returns the position of columnName among the result
     * columns, or -1 if it is absent. The column list comes from the query itself, so this works
     * even on an empty table.
     */
    private int columnIndex(SQLiteDatabase db, String tableName, String columnName) {
        Cursor c = null;
        try {
            c = db.query(tableName, null, null, null, null, null, null, "1");
            return c.getColumnIndex(columnName);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void migrateDBPrefsFlags(SQLiteDatabase db) {
        Cursor c = null;
        try {
            // Selects rows whose key ends in _SETTING_FLAG. The %% is not a format escape here, so
            // the pattern keeps two percent signs, each a SQL wildcard.
            c = db.query("dbprefs", new String[] {
                          "_id", "key",
                          "value", "category"},
                   "key" + " LIKE \"%%" + "_SETTING_FLAG" + "\"", null, null, null, null);
            // Every update and delete runs in one transaction. An exception skips
            // setTransactionSuccessful, so endTransaction rolls all of them back and the flag rows
            // remain.
            db.beginTransaction();
            try {
                if (c != null && c.moveToFirst()) {
                    ContentValues cv;
                    // for each flag, set the flag for each checkbox_whatever pref then delete the
                    // flag entry
                    while (!c.isAfterLast()) {
                        // Example: a row with key checkbox_quiet_time_nights_SETTING_FLAG, value 3
                        // and category Global sets flags to 3 on the checkbox_quiet_time_nights
                        // row of Global, and then that flag row is deleted.
                        cv = new ContentValues();
                        // get the flag value
                        cv.put("flags", c.getInt(2));
                        // key is everything from the beginning up to (but not including)
                        // the _SETTING_FLAG suffix
                        String key = c.getString(1).subSequence(0,
                                c.getString(1).indexOf("_SETTING_FLAG"))
                                .toString();
                        // only update rows where category is the same
                        String where = "category" + "=?";
                        String[] whereArgs;
                        // weekend_days tags all preferences prefixed with checkbox_weekend_. The
                        // others only apply to a specific item.
                        if (key.equals("weekend_days")) {
                            where += " AND " + "key" + " LIKE \""
                                    + "checkbox_weekend_%%\"";
                            whereArgs = new String[] { c.getString(3) };
                        } else {
                            where += " AND " + "key" + "=?";
                            whereArgs = new String[] { c.getString(3), key };
                        }
                        // set flag for all rows applying to the previous entry
                        db.update("dbprefs", cv, where, whereArgs);
                        // delete the flag row
                        db.delete("dbprefs",
                                "_id" + "=" + c.getInt(0),
                                null);
                        // The cursor was read before the deletes began, so deleting the current
                        // flag row does not disturb this iteration.
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.w("Z7DBHelper", "Error when migrating flags", e);
            }
            db.endTransaction();
        } catch (Exception e) {
          // no flags to migrate
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Starts the service named by this action inside this package, passing handle_upgrade as 0 or
     * 1, the part recorded by EngineFromVersion.
     */
    private void doEngineMigration(int from) {
        Intent serviceIntent = new Intent("com.valrevio.Z7.service.Z7SERVICE");
        // A service intent must name its package.
        serviceIntent.setPackage(mContext.getPackageName());
        serviceIntent.putExtra("handle_upgrade", from);
        mContext.startService(serviceIntent);
    }

    /**
     * Moves meeting data out of each email's bb blob. For every email with meet_state other than
     * -1, the blob is decoded, a meetings row with the email's _id is inserted, and bb is shrunk
     * to a single zero byte. All rows share one transaction, so a failure on any row rolls back
     * every move and leaves the blobs as they were.
     */
    private void doMeetingMigration(SQLiteDatabase db) {
        Cursor c = db.query("emails", new String[] { "_id", "bb" }, "meet_state != -1", null, null, null, null);
        if (c != null) {
            try {
                db.beginTransaction();
                try {
                    while (c.moveToNext()) {
                        int id = c.getInt(0);
                        // The cast expects bb to decode to an IntArrayMap. A different object
                        // throws ClassCastException, which the catch below logs before the
                        // rollback.
                        IntArrayMap map = (IntArrayMap)Marshaller.decode(c.getBlob(1));

                        Z7MeetingRequestData data = new Z7MeetingRequestData(id, new Z7Appointment(map.getIntArrayMap(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_MEETING_DATA)));
                        db.insert("meetings", null, data.asContentValues());

                        // Replace the BB field in the row in EMAILS with a one-byte placeholder
                        ContentValues values = new ContentValues();
                        values.put("bb", new byte[1]);
                        String where = "_id" + " =" + String.valueOf(id);
                        db.update("emails", values, where, null);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.e("Z7DBHelper", "doMeetingMigration", e);
                } finally {
                    db.endTransaction();
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Creates or upgrades the dbprefs table
     *
     * @param db the database
     * @param onUpgrade boolean indicating if this is an onupgrade call or a new create
     */
    private void createZ7DBPrefsTable(SQLiteDatabase db, boolean onUpgrade) {
        Z7Logger.v("Z7ContentProvider", "create db prefs onUpgrade: " + onUpgrade);

        // create dbprefs table
        db.execSQL("DROP TABLE IF EXISTS " + "dbprefs");
        //@formatter:off
        db.execSQL("CREATE TABLE " + "dbprefs"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " category TEXT," // the pref category
                + " type INTEGER," // the pref type
                + " key TEXT," // the pref key
                + " value TEXT," // the pref value
                + " flags INTEGER," // the pref flags
                + "account_id" + " INTEGER,"
                + "client_id" + " INTEGER,"
                + "high" + " INTEGER,"
                + "low" + " INTEGER,"
                + " blob" + " BLOB"
                +");");
      //@formatter:on

        // migrate if we are upgrading - otherwise insert static data
        if (onUpgrade) {
            // general ui prefs and engine prefs migrate to the global category
            migrateXMLPrefsToDB("Global",
                    "Global", db);
            // Both the Global and UIPrefs files go into category Global. A key present in both
            // files yields two rows, and getOldPrefs later keeps whichever it reads last.
            migrateXMLPrefsToDB("UIPrefs", "Global", db);

            Cursor c = null;
            try {
                c = db.query("accounts", new String[] { "account_id" },
                        null, null, null, null, null);
                // account prefs migrate to their respective account category
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        // Each account's file, named like Account.7, goes to category Account-7.
                        // That is the form migrateGeneralPrefsToPerAccountPrefs and
                        // migrateDbprefCategories read later.
                        migrateXMLPrefsToDB("Account" + "." + c.getInt(0),
                                "Account" + "-" + c.getInt(0), db);
                        c.moveToNext();
                    }
                }
            } catch (Exception ex) { }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        } else {
            // A fresh database has no SharedPreferences files to migrate, so it starts from the
            // engine defaults.
            saveEngineDefaultsToDbPrefs(db);
        }
    }

    /**
     * Write default engine values into the DB Prefs table
     *
     * @param db the database
     */
    private void saveEngineDefaultsToDbPrefs(SQLiteDatabase db) {
        Z7Logger.d("Z7DBHelper", "Writing default values");
        // A null list writes nothing. All inserts share one transaction, so an exception rolls
        // back every default row.
        DbPrefsDefaultValues defs = new DbPrefsDefaultValues();
        List<ContentValues> pairs = defs.getContentValues();
        if (pairs != null) {
            db.beginTransaction();
            try {
              for (ContentValues cv : pairs) {
                  // key is the nullColumnHack, used only if a ContentValues arrives empty.
                  db.insert("dbprefs", "key", cv);
              }
              db.setTransactionSuccessful();
            } catch (Exception ex) {
                Z7Logger.e("Z7DBHelper", "Error writing default values", ex);
            } finally {
                db.endTransaction();
            }
        }
        Z7Logger.d("Z7DBHelper", "Wrote default values");
    }

    /**
     * Migrate XML shared preferences to database
     *
     * @param prefsFileName the name of the prefs file
     * @param category the category to use
     * @param db the database
     */
    private void migrateXMLPrefsToDB(String prefsFileName, String category, SQLiteDatabase db) {
        Z7Logger.v("a", "migrate: " + prefsFileName + " " + category);
        SharedPreferences sPrefs = mContext.getSharedPreferences(prefsFileName,
                Context.MODE_PRIVATE);
        // get all shared prefs
        Map<String, ?> allVals = sPrefs.getAll();
        // Inserts run in one transaction, and the file is cleared only after
        // setTransactionSuccessful. If any insert throws, the clear is skipped and endTransaction
        // rolls back, so the prefs stay in the file.
        Iterator<String> itr = allVals.keySet().iterator();
        ContentValues cv;
        db.beginTransaction();
        try {
          while (itr.hasNext()) {
              String key = itr.next();
              cv = new ContentValues();
              // add the category
              cv.put("category", category);
              // add key
              cv.put("key", key);
              // add type
              addValueAndType(allVals.get(key), cv);
              // insert into database
              db.insert("dbprefs", "key", cv);
          }
          db.setTransactionSuccessful();
          // clear prefs
          sPrefs.edit().clear().commit();
        } catch (Exception e) {
            Z7Logger.e("Z7DBHelper", "Error Migrating Preferences - " + prefsFileName, e);
        }
        db.endTransaction();
    }

    /**
     * Add value and type to database
     *
     * @param val the object to type
     * @param cv the content values to add the object to
     */
    private void addValueAndType(Object val, ContentValues cv) {
        // Type codes 1 to 6 stand for int, long, float, boolean, string and byte array, and
        // getOldPrefs and the transport row reuse them. The value column is TEXT, so SQLite's type
        // affinity stores numeric values as text.
        if(val instanceof Integer){
            cv.put("type", Integer.valueOf(1));
            cv.put("value", (Integer) val);
        } else if(val instanceof Long){
            cv.put("type", Integer.valueOf(2));
            cv.put("value", (Long) val);
        } else if(val instanceof Float){
            cv.put("type", Integer.valueOf(3));
            cv.put("value", (Float) val);
        } else if(val instanceof Boolean){
            cv.put("type", Integer.valueOf(4));
            cv.put("value", (Boolean) val);
        } else if(val instanceof String){
            cv.put("type", Integer.valueOf(5));
            cv.put("value", (String) val);
        } else if(val instanceof byte[]){
            cv.put("type", Integer.valueOf(6));
            cv.put("value", (byte[]) val);
        } else {
            Z7Logger.e("Z7DBHelper", "Unexpected object type encountered when migrating shared preferences: " +
                    val.getClass());
        }
    }

    /**
     * Dropping before creating means every call leaves search empty with the current columns. name
     * uses NOCASE collation, so comparisons and sorts on it ignore ASCII case, and each insert
     * must supply client_id.
     */
    private void createSearchTable(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS search");

        //@formatter:off
        db.execSQL("CREATE TABLE search (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "source"                   + " TEXT,"
                + "source_id"                + " INTEGER,"
                + "blob"                     + " BLOB,"
                + "name"                     + " TEXT COLLATE NOCASE,"
                + "phone"                    + " TEXT,"
                + "email"                    + " TEXT,"
                + "created"                  + " INTEGER,"
                + "modified"                 + " INTEGER,"
                + "client_id"                + " INTEGER NOT NULL"
                + ");");
        //@formatter:on
    }

    /**
     * Every statement here uses IF NOT EXISTS, so on upgrade existing contacts, contactList,
     * blockedList and avatars tables are kept and only missing ones are built. avatars and
     * presence each allow one row per account and contact pair.
     */
    private void createImTables(SQLiteDatabase db) {
        //@formatter:off

        // contacts and groups
        createContactsTables(db);

        // avatars
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "avatars" + " ("
                + "_id"                      + " INTEGER PRIMARY KEY,"
                + "contact"                  + " TEXT,"
                + "account_id"               + " INTEGER,"
                + "hash"                     + " TEXT,"
                + "data"                     + " BLOB,"
                + "UNIQUE (" + "account_id" + ", "
                    + "contact" + ")"
                +");");

        //presence
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "presence" + " ("
                    + "_id"                  + " INTEGER PRIMARY KEY,"
                    + "jid_resource"         + " TEXT,"
                    + "client_type"          + " INTEGER,"
                    + "priority"             + " INTEGER,"
                    + "mode"                 + " INTEGER,"
                    + "status"               + " TEXT,"
                    + " resource_map"        + " BLOB, "
                    + "contact"              + " TEXT, "
                    + "account_id"           + " INTEGER, "
                    + "prefromSubscriptionStatus" + " INTEGER, "
                    + "UNIQUE (" + "account_id" + ", "
                        + "contact" + ")"
                    + ");");
        //@formatter:on
    }

    private void createContactsTables(SQLiteDatabase db) {

        // One builder serves all three statements and is emptied after each execSQL, so no text
        // carries over between them.
        StringBuilder buf = new StringBuilder();

        // contacts
        String tbl = "contacts";
        buf.append("CREATE TABLE IF NOT EXISTS ");
        buf.append(tbl);
        buf.append(" (");

        buf.append("_id"                    + " INTEGER PRIMARY KEY,");
        buf.append("username"               + " TEXT,");
        buf.append("nickname"               + " TEXT,");
        buf.append("account"                + " INTEGER,");
        buf.append("contactList"            + " INTEGER,");
        // presence subscription status to the contact
        buf.append("fromSubscriptionStatus" + " INTEGER,");
        // contact's presence subscription to you
        buf.append("toSubscriptionStatus"   + " INTEGER,");
        buf.append("rejected"               + " INTEGER,");
        buf.append("unread"                 + " INTEGER");

        buf.append(");");
        db.execSQL(buf.toString());
        buf.delete(0, buf.length());
        //@formatter:on

        //a list of account groups
        //@formatter:off
        tbl = "contactList";
        buf.append("CREATE TABLE IF NOT EXISTS ");
        buf.append(tbl);
        buf.append(" (");
        buf.append("_id" + " INTEGER PRIMARY KEY,");
        buf.append("name" + " TEXT,");
        buf.append("account" + " INTEGER");
        buf.append(");");
        db.execSQL(buf.toString());
        buf.delete(0, buf.length());
        //@formatter:on

        //a list of blocked contacts
        //@formatter:off
        tbl = "blockedList";
        buf.append("CREATE TABLE IF NOT EXISTS ");
        buf.append(tbl);
        buf.append(" (");
        buf.append("_id" + " INTEGER PRIMARY KEY,");
        buf.append("username" + " TEXT,");
        buf.append("nickname" + " TEXT,");
        buf.append("account" + " INTEGER");
        buf.append(");");
        db.execSQL(buf.toString());
        //@formatter:on
    }

    /**
     * clients has a unique permission and a unique package_name, so a second client with either
     * value is rejected. The step from 43 inserts the embedded client right after creating this
     * table.
     */
    private void createClientsTable(SQLiteDatabase db) {
        //@formatter:off
        db.execSQL("CREATE TABLE "
                + "clients" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "permission" + " TEXT UNIQUE,"
                + "package_name" + " TEXT UNIQUE, "
                + "version"  + " INTEGER, "
                + "key" + " BLOB, "
                + "debug_uri" + " TEXT"
                +");");
        //@formatter:on
    }

    /**
     * Used before onCreate when an upgrade cannot continue. DROP IF EXISTS lets it run on a
     * database missing any of these tables, and SQLite drops each table's indexes and triggers
     * along with it.
     */
    private void destroyOldTables(final SQLiteDatabase db) {
        // Kill the old emails table.
        db.execSQL("DROP TABLE IF EXISTS " + "emails");

        // Kill the old folders table.
        db.execSQL("DROP TABLE IF EXISTS " + "folders");

        // Kill the old accounts table.
        db.execSQL("DROP TABLE IF EXISTS " + "accounts");

        // Kill the old search table.
        db.execSQL("DROP TABLE IF EXISTS " + "search");

        // Kill the old attachments table.
        db.execSQL("DROP TABLE IF EXISTS " + "attachments");

        // Kill the old email extras table.
        db.execSQL("DROP TABLE IF EXISTS " + "email_extras");

        // Kill the old sync table.
        db.execSQL("DROP TABLE IF EXISTS " + "sync");

        // Kill the old service_info table.
        db.execSQL("DROP TABLE IF EXISTS " + "service_info");

        // Kill the old settings table.
        db.execSQL("DROP TABLE IF EXISTS " + "settings");

        // Kill the old pending table.
        db.execSQL("DROP TABLE IF EXISTS " + "pending");

        // Kill the old notification table.
        db.execSQL("DROP TABLE IF EXISTS " + "notification");

        // Kill the old fieldmap table.
        db.execSQL("DROP TABLE IF EXISTS " + "fieldmap");

        // Kill the old resources table.
        db.execSQL("DROP TABLE IF EXISTS " + "resources");

        // Kill the old contacts table.
        db.execSQL("DROP TABLE IF EXISTS " + "contacts");

        // Kill the old contactlist table.
        db.execSQL("DROP TABLE IF EXISTS " + "contactList");

        // Kill the blocked list.
        db.execSQL("DROP TABLE IF EXISTS " + "blockedList");

        // Kill the old avatars table.
        db.execSQL("DROP TABLE IF EXISTS " + "avatars");

        // Kill the old presence table.
        db.execSQL("DROP TABLE IF EXISTS " + "presence");

        // Kill the old messages table.
        db.execSQL("DROP TABLE IF EXISTS " + "messages");

        // Kill the old conversations table.
        db.execSQL("DROP TABLE IF EXISTS " + "chats");

        // Kill the old clients table
        db.execSQL("DROP TABLE IF EXISTS " + "clients");

        // Kill the old Z7DB Prefs table if it exists
        db.execSQL("DROP TABLE IF EXISTS " + "dbprefs");

        // Kill the EAS Key map table
        db.execSQL("DROP TABLE IF EXISTS " + "easkeymap");
    }

    /**
     * Tokenizes an address list and returns its first entry, so a list of two addresses yields the
     * first. An empty or unparseable string yields a token whose name, address and comment are all
     * empty strings, never null.
     */
    static Rfc822Token parseFirstAddress(String from) {
        Rfc822Token[] fromTokens = Rfc822Tokenizer.tokenize(from);
        return fromTokens.length > 0 ? fromTokens[0] : new Rfc822Token("", "", "");
    }

    /**
     * Given a table and column name, will generate a String such as: "tableName.tableColumnName"
     */
    static String inTable(String tableName, String tableColumnName) {
        // Used by the email view to qualify the columns that emails shares with the view it joins.
        return tableName + '.' + tableColumnName;
    }

    /** The calling application's {@link Context}. */
    Context mContext = null;

    /** Tag for log messages. */
    private static final String TAG = "Z7DBHelper";
}
