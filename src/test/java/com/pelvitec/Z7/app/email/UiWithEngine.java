package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;

import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * Starts the engine for the email screens' tests as the program does, sets the UI's main thread
 * apart as the UI process, and writes provider rows as the engine writes them.
 */
public final class UiWithEngine {

    private UiWithEngine() {
    }

    static long insert(Uri uri, Object... keyValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            cv.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(uri, cv);
        assertNotNull("insert into " + uri, row);
        return ContentUris.parseId(row);
    }

    /** An account with an inbox, as the engine saves them in the provider. */
    static long addAccount(int accountId, String name) {
        insert(Accounts.accountsUri, "account_id", accountId, "name", name, "name_id", "eas",
                "user_name", "test@example.com", "email", "test@example.com", "scope", 1, "status", 1,
                "am_type", "com.valrevio.Z7.eas", "client_id", 1);
        return insert(Folders.foldersUri, "account_id", accountId, "folder_id", 1, "content_id", 256,
                "special_id", 1, "name", "Inbox");
    }

    /**
     * An account of the app's client with its mail service on, its inbox, drafts and outbox, and the relay that the UI set, as a previous run left them: the engine starts the account.
     * Returns the ids of the inbox, drafts and outbox.
     */
    static long[] previousRun(Application app) {
        PreferencesFactory.getClientPreferences(app, 1).newEditor().addString("brand_id", "1")
                .addString("relay_address", "127.0.0.1").commit();
        long inbox = addAccount(5, "Work");
        ContentValues services = new ContentValues();
        // its mail service (256) was on: version 1, one state
        services.put("service_states", new byte[] { 1, 0, 0, 0, 1, 1, 0, 1 });
        app.getContentResolver().update(Accounts.accountsUri, services, "account_id=?", new String[] { "5" });
        long drafts = insert(Folders.foldersUri, "account_id", 5, "folder_id", 3, "content_id", 256,
                "special_id", 4, "name", "Drafts");
        long outbox = insert(Folders.foldersUri, "account_id", 5, "folder_id", 4, "content_id", 256,
                "special_id", 2, "name", "Outbox");
        return new long[] { inbox, drafts, outbox };
    }

    static Uri forClient(Uri uri) {
        return uri.buildUpon().appendQueryParameter("client_id", "1").build();
    }

    /**
     * Starts the engine as the program does (EngineProcess.start), waits until the engine holds the
     * relay settings that the UI pushes when it finds none, and gives the UI's main thread the
     * identity of the UI process (the provider runs with the engine). Returns the UI's client
     * context in the engine.
     */
    static ClientContext startProgram() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = EngineProcess.start(app);
        for (int i = 0; i < 30 && relaySetting(app) == null; i++) {
            idle(100);
        }
        mainThreadAsUi();
        return client;
    }

    static String relaySetting(Application app) {
        Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.valrevio.Z7.provider.email/dbprefs/0/Global?client_id=1"),
                new String[] { "value" }, "key=?", new String[] { "relay_address" }, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Without the engine: the UI's main thread reads the provider as the UI process, which the
     * provider registers as its client from the permission that the app holds.
     */
    static void uiProcess(Application app) throws InterruptedException {
        EngineProcess.startUiProcess(app);
        mainThreadAsUi();
        app.getContentResolver().query(Emails.unifiedEmailsUri, null, null, null, null).close();
    }

    public static void mainThreadAsUi() {
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
    }

    /** Lets the given time pass on the main looper (its delayed messages run) and on the engine's threads. */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** Lets time pass (as idle does) until the condition holds, for at most 5 s; whether it holds. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        return condition.getAsBoolean();
    }

    /** Runs as the engine's own process does (a self call to the provider). */
    static void asEngine(Runnable work) {
        long identity = Binder.clearCallingIdentity();
        try {
            work.run();
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

}
