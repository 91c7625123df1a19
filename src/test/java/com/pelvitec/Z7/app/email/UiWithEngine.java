package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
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

import com.pelvitec.Z7.app.notification.ClientNotificationManager;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.ServiceUris;
import com.valrevio.Z7.EngineProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * Starts the engine for the email screens' tests as the program does, sets the UI's main thread
 * apart as the UI process, and writes provider rows as the engine writes them.
 */
final class UiWithEngine {

    private UiWithEngine() {
    }

    /**
     * Each test stands for a new start of the app's processes: the engine's per-process client
     * registry, preference caches and the UI's notification manager start empty, as the
     * provider's database does.
     */
    static void newProcess() throws Exception {
        Field instance = ClientConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String cache : new String[] { "accountCache", "globalCache" }) {
            Field field = PreferencesFactory.class.getDeclaredField(cache);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        Field notifications = ClientNotificationManager.class.getDeclaredField("instance");
        notifications.setAccessible(true);
        notifications.set(null, null);
        Field uiCache = PreferencesProvider.class.getDeclaredField("cache");
        uiCache.setAccessible(true);
        ((Map<?, ?>) uiCache.get(null)).clear();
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
     * An account of the app's client with its mail service on and the mail actions that its server
     * allows, its inbox, drafts and outbox, and the relay that the UI set, as a previous run left them: the engine starts the account.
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
        // the mail actions that its server allows
        PreferencesFactory.getNamedPreferences(app, 5, "Account").newEditor()
                .addString("eas.supported_features.email", "compose|reply|reply-all|forward|move|delete").commit();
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
     * Starts the engine as the program does (the UI pushes its relay settings) and gives the UI's
     * main thread the identity of the UI process (the provider runs with the engine).
     */
    static Application startProgram() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.startUiProcess(app);
        shadowOf(Looper.getMainLooper()).idle();
        // the engine makes a client context for the app
        Object clients = EngineProcess.part(EngineProcess.bind(app, ServiceUris.commonUri).binder,
                "com.pelvitec.contact.ServiceManager");
        List<?> contexts = List.of();
        for (int i = 0; i < 50 && contexts.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            contexts = (List<?>) clients.getClass().getMethod("getClientContexts").invoke(clients);
        }
        assertEquals(1, contexts.size());
        // and stores the relay settings that the UI pushes when it finds none (which resets the
        // client); a UI that found them pushes none
        for (int i = 0; i < 30 && relaySetting(app) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
        return app;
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
    static void uiProcess(Application app) {
        shadowOf(app).grantPermissions("com.valrevio.Z7.permission.CLIENT_PERMISSION");
        shadowOf(app).grantPermissions(Process.myPid() + 1, Process.myUid(),
                "com.valrevio.Z7.permission.CLIENT_PERMISSION");
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
        app.getContentResolver().query(Emails.unifiedEmailsUri, null, null, null, null).close();
    }

    /** Lets the given time pass on the main looper (its delayed messages run) and on the engine's threads. */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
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
