package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.mail.service.EmailDataHolder;
import com.pelvitec.Z7.mail.service.EmailRef;
import com.pelvitec.Z7.mail.service.MailService;
import com.pelvitec.Z7.service.eas.policies.PolicyAdminReceiver;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
public class EasAccountSyncTest extends EasAccountSetup {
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
        waitFor(() -> {
            List<String> commands = server.getCommands();
            return !commands.isEmpty() && "Ping".equals(commands.get(commands.size() - 1));
        });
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

    /** The server's folders show by kind: mail folders once each, contacts and calendar not among them. */
    @Test
    public void foldersShowByKind() throws Exception {
        addAccount();
        List<String> names = new java.util.ArrayList<>();
        try (Cursor c = app.getContentResolver().query(com.pelvitec.Z7.common.contract.Folders.foldersUri,
                new String[] {"name", "special_id"}, "account_id=1", null, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0) + "/" + c.getInt(1));
            }
        }
        assertEquals(List.of("Inbox/1", "Outbox/2", "Sent/5", "Drafts/4", "Trash/3", "Projects/0"), names);
    }

    /** A long body arrives cut to the size the account asks for; reading it fully brings the rest. */
    @Test
    public void longBodyArrivesCutAndReadsFully() throws Exception {
        addAccount();
        StringBuilder text = new StringBuilder();
        while (text.length() < 150000) {
            text.append("Line ").append(text.length()).append(".\n");
        }
        server.deliver("1", "erin@example.com", "Long letter", text.toString());
        waitFor(() -> readMail().contains("Long letter"));
        // Cut to the account's 100 KB, with the rest still to come.
        assertEquals(102400, body("Long letter").length());
        // "Read fully" on the message screen (EmailViewerBase) loads the rest with ItemOperations.
        message("Long letter").loadBody("text/plain", new com.pelvitec.Z7.account2.BaseLifecycleListener() { });
        waitFor(() -> body("Long letter").length() == text.length());
        assertEquals(text.toString(), body("Long letter"));
    }

    private String body(String subject) {
        try (Cursor c = app.getContentResolver().query(Emails.accountEmailsUri(1),
                new String[] {"body"}, "subject=?", new String[] {subject}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}
