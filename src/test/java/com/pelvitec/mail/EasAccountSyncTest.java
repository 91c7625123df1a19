package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Environment;
import android.os.Looper;

import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.mail.service.EmailDataHolder;
import com.pelvitec.Z7.mail.service.EmailRef;
import com.pelvitec.Z7.mail.service.MailService;
import com.pelvitec.Z7.service.eas.policies.PolicyAdminReceiver;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.activesync.SessionManager;
import com.valrevio.Z7.EngineProcess;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowEnvironment;

import standin.eas.EasStandInServer;

/**
 * An ActiveSync account made as the wizard's ActiveSync login makes it (its login bundle through
 * the client library to the engine), with the engine relayless: the engine's EasAccount runs
 * Options, Provision, FolderSync, Sync and Ping against the loopback stand-in: the mail lands in
 * the provider and follows the server's changes, an attachment is fetched, the read state goes
 * back, and mail written through the client library goes out with SendMail.
 */
@RunWith(RobolectricTestRunner.class)
public class EasAccountSyncTest {
    private EasStandInServer server;
    private Application app;
    private ConnectionManager client;
    private final List<String> subjects = new ArrayList<>();
    private final List<String> unread = new ArrayList<>();

    @BeforeClass
    public static void bindDeclaredServices() {
        EngineProcess.bindDeclaredServices();
    }

    @AfterClass
    public static void plainBinds() {
        EngineProcess.plainBinds();
    }

    @Before
    public void startServer() throws Exception {
        server = new EasStandInServer(new FileInputStream("stubs/standin/eas/mailbox.txt"));
        app = RuntimeEnvironment.getApplication();
        // A new engine process: no ActiveSync session and no device policy from an earlier test
        // (both are held statically, the policy with the Context it was made for).
        SessionManager.getInstance().closeSession(1);
        Field policy = PolicyFactory.class.getDeclaredField("instance");
        policy.setAccessible(true);
        policy.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
        SessionManager.getInstance().closeSession(1);
    }

    /** Starts the engine and adds the account as ProvEasLoginActivity does; returns when the inbox is in. */
    private void addAccount() throws Exception {
        int port = server.start(0);
        // The brand of client 1 syncs with ActiveSync directly ("relayless") and, once the UI has
        // pushed its connection settings, builds its connector locally (service discovery on).
        Z7Preferences brand = PreferencesFactory.getClientPreferences(app, 1);
        brand.newEditor().addBoolean("is_relayless", true).commit();
        // The user has made the app a device administrator and set a password that meets the
        // server's policy, so the policy that Provision brings is applied.
        ShadowDevicePolicyManager admin = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
        admin.setActiveAdmin(new ComponentName(app, PolicyAdminReceiver.class));
        admin.setActivePasswordSufficient(true);
        EngineProcess.startUiProcess(app);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> brand.getString("relay_address", null) != null);
        brand.newEditor().addBoolean("service_discovery_enabled", true).commit();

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
        client = ((ClientApplication) app).createImSession(app);
        client.getSyncer().addAccount(login, null);
        waitFor(() -> readMail().size() >= 3);
    }

    /** Polls (idling the main looper) until done holds, for at most 20 s. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private EasStandInServer.Item serverItem(String subject) {
        for (EasStandInServer.Item it : server.getItems().values()) {
            if (subject.equals(it.get("subject"))) {
                return it;
            }
        }
        throw new AssertionError(subject);
    }

    /** The subjects of client 1's mail in the provider; unread gets the unread ones. */
    private List<String> readMail() {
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

    @Test
    public void accountSetupSyncPushAndSending() throws Exception {
        addAccount();
        // Options, Provision (policy, then its acknowledgement), Settings, FolderSync, Sync.
        assertEquals(List.of("OPTIONS", "Provision", "Provision", "Settings", "FolderSync"),
                server.getCommands().subList(0, 5));
        assertTrue(server.getCommands().contains("Sync"));
        // The server's policy is set on the device.
        assertEquals(4, ((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .getPasswordMinimumLength(new ComponentName(app, PolicyAdminReceiver.class)));
        assertTrue(subjects.containsAll(List.of("Welcome", "Report", "Planning meeting")));
        assertTrue(unread.contains("Welcome"));

        // Attachment fetch, as the message screen asks for it: the engine fetches the file into
        // the folder given (on mounted storage) under the attachment's name.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File saved = new File(app.getCacheDir(), "report.txt");
        try (Cursor c = app.getContentResolver().query(Emails.accountEmailsUri(1),
                new String[] {"_id", "folder_id", "account_id"}, "subject=?", new String[] {"Report"}, null)) {
            assertTrue(c.moveToFirst());
            client.sync(new EmailRef(c)).getAttachment(0).download(app.getCacheDir().getAbsolutePath(), null);
        }
        waitFor(() -> saved.length() > 0);
        assertEquals("Quarterly numbers: 1, 2, 3.", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        // Push: the engine waits in Ping. Mail that arrives, is read elsewhere and is deleted on
        // the server wakes a Sync that brings each change into the provider.
        waitFor(() -> server.getCommands().contains("Ping"));
        synchronized (server) {
            for (EasStandInServer.Item it : server.getItems().values()) {
                if ("Welcome".equals(it.get("subject"))) {
                    it.read = true;
                } else if ("Report".equals(it.get("subject"))) {
                    it.folderId = "3";
                }
            }
        }
        server.deliver("1", "dave@example.com", "New mail", "Hello");
        waitFor(() -> readMail().contains("New mail") && !subjects.contains("Report") && !unread.contains("Welcome"));
        assertTrue(subjects.containsAll(List.of("Welcome", "Planning meeting", "New mail")));
        assertFalse(subjects.contains("Report"));
        assertFalse(unread.contains("Welcome"));

        // Read on the device: the read state goes back to the server.
        try (Cursor c = app.getContentResolver().query(Emails.accountEmailsUri(1),
                new String[] {"_id", "folder_id", "account_id"}, "subject=?", new String[] {"Planning meeting"}, null)) {
            assertTrue(c.moveToFirst());
            client.getCallbacks().markRead(new EmailRef(c));
        }
        waitFor(() -> serverItem("Planning meeting").read);
        assertTrue(serverItem("Planning meeting").read);

        // Sending, as EmailEditor does: the draft goes in through the engine, then is sent.
        MailService mail = client.getEngine(1);
        ContentValues values = new ContentValues();
        values.put("account_id", 1);
        values.put("_to", "bob@example.com");
        values.put("subject", "Lunch");
        values.put("body", "See you at noon.");
        EmailDataHolder draft = new EmailDataHolder();
        draft.putValues(values);
        final Uri[] uri = new Uri[1];
        mail.insertEmail(draft, result -> uri[0] = (Uri) result);
        waitFor(() -> uri[0] != null);
        mail.checkExists(uri[0], result -> { });
        waitFor(() -> !server.getSent().isEmpty());
        assertEquals(1, server.getSent().size());
        assertTrue(server.getSent().get(0), server.getSent().get(0).startsWith("SendMail:"));
        assertTrue(server.getSent().get(0), server.getSent().get(0).endsWith(":Lunch"));
    }
}
