package com.pelvitec.Z7.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.Z7.account2.AccountService;
import com.pelvitec.Z7.api.system.ConnectionSettings;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.common.contact.PingContactsContract;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.Z7Events;
import com.pelvitec.Z7.mail.service.EmailDataHolder;
import com.pelvitec.Z7.mail.service.EmailRef;
import com.pelvitec.Z7.mail.service.MailService;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.im.InstantMessagingService;
import com.pelvitec.Z7.shared.Z7SettingKey;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.Z7.mail.service.MessageOperations;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine started with accounts that a previous run stored: the mail operations that the screens
 * call reach the account's mail store and the provider, its IM service starts, and a new relay resets them.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineWithAccountsTest extends WithEngine {

    /** The app's client in the engine that previousRun started. */
    private static ClientContext engine;

    private static long insert(Uri uri, Object... keyValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof byte[]) {
                cv.put((String) keyValues[i], (byte[]) keyValues[i + 1]);
            } else {
                cv.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
            }
        }
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(uri, cv);
        assertNotNull("insert into " + uri, row);
        return ContentUris.parseId(row);
    }

    private static int column(Application app, long id, String column) {
        try (Cursor c = app.getContentResolver().query(Emails.accountEmailsUri(1),
                new String[] { column }, "_id=?", new String[] { String.valueOf(id) }, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static int unread(Application app, long id) {
        return column(app, id, "is_unread");
    }

    /**
     * An account of the app's client with one unread mail in its inbox, as a previous run left
     * them, with the relay that the UI set then (the UI pushes the same one at start).
     */
    private static long[] previousRun(Application app) throws Exception {
        storedRelay(app);
        insert(Accounts.accountsUri, "account_id", 5, "name", "Work", "name_id", "eas",
                "user_name", "test@example.com", "email", "test@example.com", "scope", 1, "status", 1,
                "am_type", "com.valrevio.Z7.eas", "client_id", 1,
                // its mail service (256) was on: version 1, one state
                "service_states", new byte[] { 1, 0, 0, 0, 1, 1, 0, 1 });
        long inbox = insert(Folders.foldersUri, "account_id", 5, "folder_id", 1, "content_id", 256,
                "special_id", 1, "name", "Inbox");
        ClientContext client = EngineProcess.start(app);
        engine = client;
        // as on a device, the screens act once the engine has loaded the account and its mail store
        EngineProcess.await(() -> client.getAccountList().getItemById(5) != null
                && client.getAccountList().getItemById(5).getDataStore((short) 256) != null, 10);
        long mail = insert(Emails.accountEmailsUri(1), "account_id", 5, "folder_id", inbox, "subject", "Report",
                "_from", "Ann <ann@example.com>", "delivery_time", 1700000000000L, "is_unread", 1);
        return new long[] { inbox, mail };
    }

    private static void storedRelay(Application app) {
        EngineProcess.relayBrand(app);
        PreferencesFactory.getClientPreferences(app, 1).newEditor().addString("brand_id", "1")
                .addString("relay_address", "127.0.0.1").commit();
    }

    private static int accountStatus(Application app) {
        try (Cursor c = app.getContentResolver().query(Accounts.accountsUri, new String[] { "status" },
                "account_id=?", new String[] { "5" }, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static boolean accountStored(Application app) {
        try (Cursor c = app.getContentResolver().query(Accounts.accountsUri, new String[] { "_id" },
                "account_id=?", new String[] { "5" }, null)) {
            return c.moveToFirst();
        }
    }

    @Test
    public void newRelayAddressFromTheUiResetsTheClientsAccounts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        previousRun(app);
        assertTrue(accountStored(app));

        ((ClientApplication) app).createImSession(app).getEventCenter()
                .applyConfig(new ConnectionSettings("1", "127.0.0.2", 4244, null, false));
        EngineProcess.await(() -> !accountStored(app), 10);
        assertFalse(accountStored(app));
        assertTrue(((ClientApplication) app).getUiLooper().getThread().isAlive());
    }

    @Test
    public void moveMarkReadAndDeleteFromTheScreensReachTheProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long[] ids = previousRun(app);
        long archive = insert(Folders.foldersUri, "account_id", 5, "folder_id", 2, "content_id", 256,
                "special_id", 0, "name", "Archive");
        ConnectionManager screens = ((ClientApplication) app).createImSession(app);

        screens.getEngine(5).getFolder(ids[1], (int) ids[0]).moveToFolder((int) archive);
        EngineProcess.await(() -> column(app, ids[1], "folder_id") == archive, 10);
        assertEquals(archive, column(app, ids[1], "folder_id"));

        EmailRef mail = new EmailRef(ids[1], (int) archive, 5);
        MessageOperations list = screens.getCallbacks();
        list.markRead(mail);
        EngineProcess.await(() -> unread(app, ids[1]) == 0, 10);
        assertEquals(0, unread(app, ids[1]));

        // a mail that the server doesn't know yet (no sync map item) is deleted on the device
        list.deleteMessages(mail);
        EngineProcess.await(() -> unread(app, ids[1]) == -1, 10);
        assertEquals(-1, unread(app, ids[1]));
    }

    @Test
    public void composedMailIsSavedAsDraftAndSentThroughTheOutbox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        previousRun(app);
        long drafts = insert(Folders.foldersUri, "account_id", 5, "folder_id", 3, "content_id", 256,
                "special_id", 4, "name", "Drafts");
        long outbox = insert(Folders.foldersUri, "account_id", 5, "folder_id", 4, "content_id", 256,
                "special_id", 2, "name", "Outbox");
        MailService editor = ((ClientApplication) app).createImSession(app).getEngine(5);
        ContentValues mail = new ContentValues();
        mail.put("account_id", 5);
        mail.put("_to", "ann@example.com");
        mail.put("subject", "Hello");
        EmailDataHolder data = new EmailDataHolder();
        data.putValues(mail);
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        editor.insertEmail(data, results::add);
        Uri draft = (Uri) await(results);
        long id = ContentUris.parseId(draft);
        assertEquals(drafts, column(app, id, "folder_id"));

        editor.checkExists(draft, results::add);
        assertEquals(Boolean.TRUE, await(results));
        assertEquals(outbox, column(app, id, "folder_id"));
        // the engine's pending add stores the mail in its outbox; it ends before the test does
        // (a copy: engine threads broadcast meanwhile)
        assertTrue(EngineProcess.await(() -> new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .anyMatch(sent -> Z7Events.EVENT_EMAIL_DRAFT_SAVED.equals(sent.getAction())), 10));
    }

    @Test
    public void imAccountWithSavedPasswordStartsItsImServiceAtEngineStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        storedRelay(app);
        PreferencesFactory.getAccountPreferences(app, 6, 1).newEditor()
                .addBoolean(Z7SettingKey.Z7_IM_CLIENT_SETTING_SAVE_PASSWORD_BOOLEAN.toString(), true).commit();
        insert(Accounts.accountsUri, "account_id", 6, "name", "Chat", "name_id", "msn",
                "user_name", "chat@example.com", "scope", 5, "status", 1, "client_id", 1,
                // its IM service (283) was on
                "service_states", new byte[] { 1, 0, 0, 0, 1, 1, 27, 1 });
        ClientContext client = EngineProcess.start(app);

        InstantMessagingService im = (InstantMessagingService) client.getAccountList().getItemById(6)
                .getServices().getSyncStore((short) 283);
        // start() ran: an online start leaves the never-started mode (-1) for an active one
        assertEquals(2, im.getOperationMode());
    }

    @Test
    public void pauseResumeAndRemoveFromTheUiReachTheEngineAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        previousRun(app);
        Z7Account account = engine.getAccountList().getItemById(5);
        AccountService ui = ((ClientApplication) app).getAccountManager().getAccount(5);

        ui.pause();
        ui.resume();
        assertTrue(EngineProcess.await(() -> account.getConnection().isOnline(), 10));
        ui.pause();
        assertTrue(EngineProcess.await(() -> account.getConnection().isOffline(), 10));

        // the account screen's remove (RemoveAccountListener): the engine marks the account as
        // being removed (status 5) and drops its data; its logout then waits for the relay
        ((ClientApplication) app).createImSession(app).getEngine(5).syncFolders();
        assertTrue(EngineProcess.await(() -> accountStatus(app) == 5, 10));
    }

    @Test
    public void databaseUpgradeStartReenablesTheReportServiceOfStoredAccounts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        storedRelay(app);
        insert(Accounts.accountsUri, "account_id", 5, "name", "Work", "name_id", "eas",
                "user_name", "test@example.com", "email", "test@example.com", "scope", 1, "status", 1,
                "am_type", "com.valrevio.Z7.eas", "client_id", 1,
                // its report service (257) was suspended (2)
                "service_states", new byte[] { 1, 0, 0, 0, 1, 1, 1, 2 });
        ClientContext client = EngineProcess.start(app);
        assertTrue(EngineProcess.await(() -> client.getAccountList().getItemById(5) != null, 10));
        Z7Account account = client.getAccountList().getItemById(5);
        assertFalse(account.isPendingReenable((short) 257));

        // as the provider's database helper starts the engine after the second engine upgrade part
        Intent start = new Intent("com.valrevio.Z7.service.Z7SERVICE").putExtra("handle_upgrade", 1);
        EngineStartTest.service(app).onStartCommand(EngineStartTest.delivered(start), 0, 2);
        assertTrue(EngineProcess.await(() -> account.isPendingReenable((short) 257), 10));
    }

    @Test
    public void pingSubscriptionCheckStartSubscribesThePingContacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        storedRelay(app);
        insert(Accounts.accountsUri, "account_id", 6, "name", "Ping", "name_id", "mylife",
                "user_name", "15550100@push.example", "scope", 5, "status", 1, "client_id", 1,
                "service_states", new byte[] { 1, 0, 0, 0, 1, 1, 27, 1 });
        long contact = insert(PingContactsContract.PING_CONTACTS_URI, "contact_id", 41, "display_name", "Ann",
                "subscribed", 0);
        ClientContext client = EngineProcess.start(app);
        assertTrue(EngineProcess.await(() -> client.getAccountList().getItemById(6) != null, 10));

        // as the ping service asks the engine after a network change
        Intent start = new Intent("com.valrevio.Z7.service.Z7SERVICE").setPackage(app.getPackageName())
                .putExtra("ping_check_subscriptions", true).putExtra("ping_package_name", app.getPackageName());
        EngineStartTest.service(app).onStartCommand(EngineStartTest.delivered(start), 0, 2);
        assertTrue(EngineProcess.await(() -> {
            try (Cursor c = app.getContentResolver().query(PingContactsContract.PING_CONTACTS_URI,
                    new String[] { "subscribed" }, "_id=?", new String[] { String.valueOf(contact) }, null)) {
                return c.moveToFirst() && c.getInt(0) == 1;
            }
        }, 10));
    }

    private static Object await(BlockingQueue<Object> results) throws InterruptedException {
        Object result = null;
        for (int i = 0; i < 50 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = results.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(result);
        return result;
    }
}
