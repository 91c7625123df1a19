package com.pelvitec.Z7.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.CalendarFolders;
import com.pelvitec.Z7.common.contract.Clients;
import com.pelvitec.Z7.common.contract.DbPrefs;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.contract.Invitations;
import com.pelvitec.Z7.common.contract.Resources;
import com.pelvitec.Z7.common.contract.Search;
import com.pelvitec.Z7.service.Z7Service;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.provider.Z7ContentProviderImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The email and IM provider as the manifest declares it, used through its authorities.
 */
@RunWith(RobolectricTestRunner.class)
public class Z7ContentProviderTest {

    private ContentResolver resolver;
    private Z7ContentProviderImpl provider;

    @Before
    public void setUp() throws Exception {
        // The client registry is one per process: drop the one that an earlier test in this JVM left
        EngineProcess.newProcess();
        provider = Robolectric.buildContentProvider(Z7ContentProviderImpl.class).create().get();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private long insert(Uri uri, Object... keyValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            cv.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        Uri row = resolver.insert(uri, cv);
        assertNotNull("insert into " + uri, row);
        return ContentUris.parseId(row);
    }

    private String first(Uri uri, String column, String selection, String... args) {
        Cursor c = resolver.query(uri, new String[] { column }, selection, args, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static Uri forClient(Uri uri, long clientId) {
        return uri.buildUpon().appendQueryParameter("client_id", String.valueOf(clientId)).build();
    }

    @Test
    public void accountsFoldersEmailsCountsAndUnifiedInbox() {
        long client = insert(Clients.clientsUri, "package_name", "com.example.mail", "version", 1);
        insert(Accounts.accountsUri, "account_id", 7, "client_id", client, "name", "Work");
        assertEquals("Work", first(Accounts.accountsUri, "name", "account_id=?", "7"));
        assertEquals("com.example.mail", first(Clients.clientsUri, "package_name", null));

        long inbox = insert(Folders.foldersUri, "account_id", 7, "folder_id", 1, "content_id", 256,
                "special_id", 1, "name", "Inbox");
        long sent = insert(Folders.foldersUri, "account_id", 7, "folder_id", 2, "content_id", 256,
                "special_id", 4, "name", "Sent");

        Uri emails = forClient(Emails.emailsUri, client);
        long hello = insert(emails, "account_id", 7, "folder_id", inbox, "subject", "Hello",
                "_from", "Ann <ann@example.com>", "delivery_time", "2026-01-02");
        long sentOne = insert(emails, "account_id", 7, "folder_id", sent, "subject", "Sent one",
                "_from", "me@example.com", "delivery_time", "2026-01-01");

        assertEquals("ann@example.com", first(emails, "_from_email", "_id=?", String.valueOf(hello)));
        ContentValues cv = new ContentValues();
        cv.put("subject", "Hello again");
        assertEquals(1, resolver.update(ContentUris.withAppendedId(emails, hello), cv, null, null));

        Uri count = forClient(Emails.emailCountUri, client);
        assertEquals("2", first(count, "count", "account_id=?", "7"));

        // Only the inbox shows in the unified inbox
        Cursor unified = resolver.query(forClient(Emails.unifiedEmailsUri, client),
                new String[] { "subject" }, null, null, null);
        assertEquals(1, unified.getCount());
        unified.moveToFirst();
        assertEquals("Hello again", unified.getString(0));
        unified.close();

        assertEquals(1, resolver.delete(ContentUris.withAppendedId(emails, sentOne), null, null));
        assertEquals("1", first(count, "count", "account_id=?", "7"));

        // Deleting the account removes its folders and emails
        assertEquals(1, resolver.delete(Accounts.accountsUri, "account_id=?", new String[] { "7" }));
        assertEquals("0", first(count, "count", "account_id=?", "7"));
    }

    @Test
    public void aFolderRowCarriesItsEmailCount() {
        long client = insert(Clients.clientsUri, "package_name", "com.example.mail");
        insert(Accounts.accountsUri, "account_id", 7, "client_id", client, "name", "Work");
        long inbox = insert(Folders.foldersUri, "account_id", 7, "folder_id", 1, "special_id", 1, "name", "Inbox");
        Uri emails = forClient(Emails.emailsUri, client);
        insert(emails, "account_id", 7, "folder_id", inbox, "subject", "One");
        insert(emails, "account_id", 7, "folder_id", inbox, "subject", "Two");

        // the columns and selection that the engine's folder store reads a folder record with
        Cursor c = resolver.query(Folders.foldersUri, new String[] { "_id", "account_id", "folder_id", "name",
                "special_id", "count", "kept_in_sync" }, "account_id=? AND _id=?",
                new String[] { "7", String.valueOf(inbox) }, null);
        assertNotNull(c);
        c.moveToFirst();
        assertEquals("Inbox", c.getString(3));
        assertEquals(2, c.getInt(5));
        c.close();
    }

    @Test
    public void calendarFoldersAndSearchHaveTheirOwnTables() {
        long client = insert(Clients.clientsUri, "package_name", "com.example.cal");
        insert(CalendarFolders.calendarFoldersUri, "account_id", 3, "local_id", 11, "is_default", 1);
        assertEquals("11", first(CalendarFolders.calendarFoldersUri, "local_id", "account_id=?", "3"));

        insert(Search.searchUri, "name", "Bob", "email", "bob@example.com", "client_id", client);
        assertEquals("bob@example.com", first(Search.searchUri, "email", "name=?", "Bob"));
    }

    @Test
    public void preferenceDefaultsComeFromDefaultsXml() {
        Uri defaults = DbPrefs.dbPrefsUri.buildUpon().appendPath("0").appendPath("Defaults").build();
        assertEquals("false", first(Uri.withAppendedPath(defaults, "sim_card_required"), "value", null));
        assertEquals("4010", first(Uri.withAppendedPath(defaults, "sms_trigger_port"), "value", null));
        assertNull(first(Uri.withAppendedPath(defaults, "sim_card_required.TYPE"), "value", null));
    }

    @Test
    public void invitationsAreStored() {
        long id = insert(Invitations.invitationsUri, "username", "carol", "account", 5);
        assertEquals("carol", first(ContentUris.withAppendedId(Invitations.invitationsUri, id), "username", null));
        assertEquals(1, resolver.delete(Invitations.invitationsUri, "account=?", new String[] { "5" }));
    }

    @Test
    public void resourceFilesOpenThroughTheProvider() throws Exception {
        Uri resource = Uri.withAppendedPath(Resources.resourcesUri, "logo");
        insert(resource, "resource_base_id", "logo", "content_type", "image/png");
        // the streams are opened over the descriptors, as the provider hands them out
        FileOutputStream out = new FileOutputStream(resolver.openFileDescriptor(resource, "w").getFileDescriptor());
        out.write(new byte[] { 7, 8 });
        out.close();
        FileInputStream in = new FileInputStream(resolver.openFileDescriptor(resource, "r").getFileDescriptor());
        assertEquals(7, in.read());
        assertEquals(8, in.read());
        in.close();
    }

    @Test
    public void bodiesOfEncryptingClientsAreStoredEncrypted() {
        ContentValues client = new ContentValues();
        client.put("package_name", "com.example.secure");
        client.put("key", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
        long clientId = ContentUris.parseId(resolver.insert(Clients.clientsUri, client));
        insert(Accounts.accountsUri, "account_id", 9, "client_id", clientId);
        Uri emails = forClient(Emails.emailsUri, clientId);
        long id = insert(emails, "account_id", 9, "folder_id", 1, "subject", "Secret plan");

        assertEquals("Secret plan", first(emails, "subject", "_id=?", String.valueOf(id)));
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("email.db").getPath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        Cursor raw = db.rawQuery("SELECT subject FROM emails WHERE _id=?", new String[] { String.valueOf(id) });
        raw.moveToFirst();
        assertNotNull(raw.getString(0));
        org.junit.Assert.assertNotEquals("Secret plan", raw.getString(0));
        raw.close();
        db.close();
    }

    @Test
    public void databaseOfVersion44IsUpgradedAndTheEngineToldToMigrate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        first(Accounts.accountsUri, "name", null);
        // An older install: its database is at version 44, before calendar folders and email extras.
        try (SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("email.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            old.execSQL("DROP TABLE calendar_folders");
            old.execSQL("DROP TABLE email_extras");
            old.execSQL("DROP TRIGGER email_extras_cleanup");
            old.setVersion(44);
        }

        Robolectric.buildContentProvider(Z7ContentProviderImpl.class).create();
        insert(CalendarFolders.calendarFoldersUri, "account_id", 3, "local_id", 11, "added_to_cal", 0);
        assertEquals("0", first(CalendarFolders.calendarFoldersUri, "added_to_cal", "account_id=?", "3"));
        try (SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(app.getDatabasePath("email.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(51, upgraded.getVersion());
        }
        // The engine service, as the manifest declares it, is told which migration to run.
        Intent told = shadowOf(app).getNextStartedService();
        while (told != null && !told.hasExtra("handle_upgrade")) {
            told = shadowOf(app).getNextStartedService();
        }
        assertEquals(1, told.getIntExtra("handle_upgrade", -1));
        assertEquals(Z7Service.class.getName(), app.getPackageManager().resolveService(told, 0).serviceInfo.name);
    }

    @Test
    public void databaseOfVersion46IsRecreatedWithItsMeetingsAndViews() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        first(Accounts.accountsUri, "name", null);
        // An older install at version 46, which has no upgrade step: it already holds meetings,
        // calendar_folders and the client views.
        try (SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("email.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            old.setVersion(46);
        }

        Robolectric.buildContentProvider(Z7ContentProviderImpl.class).create();
        insert(CalendarFolders.calendarFoldersUri, "account_id", 3, "local_id", 11, "added_to_cal", 0);
        assertEquals("11", first(CalendarFolders.calendarFoldersUri, "local_id", "account_id=?", "3"));
        try (SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(app.getDatabasePath("email.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(51, upgraded.getVersion());
        }
    }

    @Test
    public void databaseOfVersion43WithAnUnreadableMeetingIsUpgraded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        first(Accounts.accountsUri, "name", null);
        // An older install at version 43: no clients, meetings, calendar folders, email extras or
        // client views yet, accounts not linked to clients, and an email whose meeting blob is unreadable.
        try (SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("email.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            for (String sql : new String[] { "DROP VIEW account_client_view", "DROP VIEW email_client_view",
                    "DROP TABLE clients", "DROP TABLE meetings", "DROP TABLE calendar_folders",
                    "DROP TABLE email_extras", "DROP TRIGGER email_extras_cleanup", "DROP TABLE accounts",
                    "CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, name TEXT)",
                    "INSERT INTO emails (subject, meet_state, bb) VALUES ('Standup', 1, x'0102')" }) {
                old.execSQL(sql);
            }
            old.setVersion(43);
        }

        Robolectric.buildContentProvider(Z7ContentProviderImpl.class).create();
        first(Accounts.accountsUri, "name", null);
        try (SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(app.getDatabasePath("email.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(51, upgraded.getVersion());
            Cursor email = upgraded.rawQuery("SELECT subject FROM emails WHERE meet_state=1", null);
            assertEquals(1, email.getCount());
            email.close();
        }
    }
}
