package com.pelvitec.mail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.contract.Search;
import com.pelvitec.Z7.mail.service.EmailDataHolder;
import com.pelvitec.Z7.mail.service.MailService;
import com.pelvitec.Z7.service.eas.policies.PolicyAdminReceiver;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.activesync.SessionManager;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import standin.eas.EasStandInServer;

/**
 * The setup the ActiveSync tests share: the loopback stand-in, the engine started as the program
 * starts it, and an ActiveSync account added as the wizard's ActiveSync login adds it (its login
 * bundle through the client library to the engine), with the engine relayless. Each test class
 * runs in its own JVM (the engine keeps static state), so each job has its own class.
 */
public abstract class EasAccountSetup extends WithEngine {
    protected EasStandInServer server;
    /** The stand-in's port, once addAccount has started it. */
    protected int port;
    protected Application app;
    protected ConnectionManager client;
    protected final List<String> subjects = new ArrayList<>();
    protected final List<String> unread = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new EasStandInServer(mailbox());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        SessionManager.getInstance().closeSession(1);
    }

    /** The stand-in's data file. */
    protected java.io.InputStream mailbox() throws java.io.IOException {
        return new FileInputStream("stubs/standin/eas/mailbox.txt");
    }

    /** Starts the engine and adds the account as ProvEasLoginActivity does; returns when the inbox is in. */
    protected void addAccount() throws Exception {
        port = server.start(0);
        // The device's calendar and contacts, which an account with a native account type syncs into, and the
        // sync adapters that the manifest declares for ActiveSync accounts, as Android lists them.
        String calendar = com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore.AUTHORITY;
        org.robolectric.Robolectric.setupContentProvider(standin.calendar.CalendarProviderStandIn.class, calendar);
        org.robolectric.Robolectric.setupContentProvider(standin.contacts.ContactsProviderStandIn.class,
                android.provider.ContactsContract.AUTHORITY);
        String type = com.pelvitec.Z7.app.AccountTypeHelper.getAccountTypeForIsp("eas");
        org.robolectric.shadows.ShadowContentResolver.setSyncAdapterTypes(new android.content.SyncAdapterType[] {
                new android.content.SyncAdapterType(calendar, type, true, true),
                new android.content.SyncAdapterType(android.provider.ContactsContract.AUTHORITY, type, true, true)});
        // The shipped brand of client 1 syncs with ActiveSync directly ("relayless").
        Z7Preferences brand = PreferencesFactory.getClientPreferences(app, 1);
        // The user has made the app a device administrator and set a password that meets the
        // server's policy, so the policy that Provision brings is applied.
        ShadowDevicePolicyManager admin = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
        admin.setActiveAdmin(new ComponentName(app, PolicyAdminReceiver.class));
        admin.setActivePasswordSufficient(true);
        EngineProcess.start(app);
        waitFor(() -> brand.getString("relay_address", null) != null);

        // The bundle that ProvEasLoginActivity builds (ProvLogin.buildLoginBundle).
        Bundle login = new Bundle();
        login.putString("username", "test@example.com");
        login.putString("email", "test@example.com");
        login.putString("password", "secret");
        login.putString("url", "http://127.0.0.1:" + port);
        login.putString("_connector", "eas");
        login.putInt("isp_type", 8);
        login.putBoolean("ignore_cert", false);
        login.putInt("account_scope", 8);
        // The native account type, from the wizard's ActiveSync connector (server "eas").
        login.putString("am_type", com.pelvitec.Z7.app.AppUtility.getConnectorName(new com.pelvitec.Z7.common.provisioning.Connector(
                "Exchange ActiveSync", "eas", Short.valueOf((short) 8), 8, "eas", 1, null, false, "", null, false)));
        client = ((ClientApplication) app).createImSession(app);
        client.getSyncer().addAccount(login, null);
        waitFor(() -> server.getCommands().contains("Sync") && readMail().size() >= 3);
    }

    /** Polls (idling the main looper) until done holds, for at most 20 s. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        EngineProcess.await(done, 20);
    }

    protected EasStandInServer.Item serverItem(String subject) {
        for (EasStandInServer.Item it : server.getItems().values()) {
            if (subject.equals(it.get("subject"))) {
                return it;
            }
        }
        throw new AssertionError(subject);
    }

    /** The subjects of client 1's mail in the provider; unread gets the unread ones. */
    protected List<String> readMail() {
        subjects.clear();
        unread.clear();
        try (Cursor c = app.getContentResolver().query(Emails.accountEmailsUri(1),
                new String[] {"subject", "is_unread"}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                subjects.add(c.getString(0));
                if (c.getInt(1) != 0) {
                    unread.add(c.getString(0));
                }
            }
        }
        return subjects;
    }

    /** The local id of client 1's folder of that name. */
    protected int folderId(String name) {
        try (Cursor c = app.getContentResolver().query(Folders.foldersUri, new String[] {"_id"},
                "account_id=1 AND name=?", new String[] {name}, null)) {
            assertTrue(name, c.moveToFirst());
            return c.getInt(0);
        }
    }

    /** The message screen's handle on the mail of that subject (MailService.getFolder). */
    protected com.pelvitec.Z7.mail.service.MessageController message(String subject) {
        try (Cursor c = app.getContentResolver().query(Emails.accountEmailsUri(1),
                new String[] {"_id", "folder_id"}, "subject=?", new String[] {subject}, null)) {
            assertTrue(subject, c.moveToFirst());
            return client.getEngine(1).getFolder(c.getLong(0), c.getInt(1));
        }
    }

    /** Writes and sends mail as EmailEditor does for a reply (1) or forward (3) of that subject. */
    protected void sendAnswer(int action, String original, String subject) throws Exception {
        ContentValues values = new ContentValues();
        try (Cursor c = app.getContentResolver().query(Emails.accountEmailsUri(1),
                new String[] {"_id"}, "subject=?", new String[] {original}, null)) {
            assertTrue(original, c.moveToFirst());
            values.put("org_id", c.getInt(0));
        }
        values.put("org_action", action);
        values.put("account_id", 1);
        values.put("_to", "alice@example.com");
        values.put("subject", subject);
        values.put("body", "Thanks.");
        EmailDataHolder draft = new EmailDataHolder();
        draft.putValues(values);
        final Uri[] uri = new Uri[1];
        MailService mail = client.getEngine(1);
        mail.insertEmail(draft, result -> uri[0] = (Uri) result);
        waitFor(() -> uri[0] != null);
        mail.checkExists(uri[0], result -> { });
    }

    /** The names of the search screen's rows. */
    protected List<String> searchRows() {
        List<String> names = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Search.searchUri, new String[] {"name", "source"}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /** Whether the server has synced the collection (a Sync with its id). */
    protected boolean synced(String collection) {
        synchronized (server) {
            try {
                Field states = EasStandInServer.class.getDeclaredField("syncStates");
                states.setAccessible(true);
                return ((java.util.Map<?, ?>) states.get(server)).containsKey(collection);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Adds the account through the wizard's steps up to its service page (ProvSelectServices),
     * which turns on sync of the given authorities for the native account; Android then tells the
     * engine's sync settings observer.
     */
    protected void addAccountSyncing(String... authorities) throws Exception {
        String calendar = com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore.AUTHORITY;
        String type = com.pelvitec.Z7.app.AccountTypeHelper.getAccountTypeForIsp("eas");
        addAccount();
        // As ProvLogin does once the account is in: the native account for its type.
        assertTrue(com.pelvitec.Z7.account.AccountHelper.getInstance(app).addAccount2("test@example.com", type, 1));
        client.getSession(1).setCredentials("test@example.com", type);
        android.accounts.Account account = com.pelvitec.Z7.account.AccountHelper.getInstance(app).getAccount(type, 1);
        assertTrue(account != null);
        // The engine pairs its account with it and makes both syncable, still off.
        waitFor(() -> android.content.ContentResolver.getIsSyncable(account, calendar) == 1);
        for (String authority : authorities) {
            android.content.ContentResolver.setSyncAutomatically(account, authority, true);
        }
    }
}
