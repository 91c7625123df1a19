package com.pelvitec.Z7.service.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import standin.relay.RelayStandIn;

/**
 * Attachment download from the engine's start: the engine's scheduler runs the download task of
 * an attachment of a stored mail and the app hears that it started; the UI's cancel through the
 * email binder stops it, is broadcast and marks the attachment's row. A download that the relay
 * fails (it holds no such attachment) ends in the failed broadcast and row state.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentDownloadFromEngineTest extends WithEngine {

    private RelayStandIn relay;

    @After
    public void release() {
        EngineClient.release();
        if (relay != null) {
            relay.stop();
        }
    }

    @Test
    public void downloadTaskStartsAndTheEmailBinderCancelsIt() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        ClientContext client = EngineProcess.start(app);
        final EngineProcess.Connection email = EngineProcess.bind(app, ServiceUris.emailUri);
        final Z7Account account = EngineClient.account(client, 256);
        assertTrue(account.isReady());

        final int mailId = storeMailWithAttachment(app, client, account);

        // The task that the email binder's download call queues for the account, as the
        // engine's scheduler runs it once the account is online.
        download(client, account, mailId);
        Intent started = waitForBroadcast(app, "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_STARTED");
        assertEquals(account.accountId, started.getIntExtra("account_id", -1));
        assertEquals(mailId, started.getIntExtra("message_id", -1));
        assertEquals(0, started.getIntExtra("attachment_id", -1));
        assertEquals("notes.txt", started.getStringExtra("message"));

        // The UI cancels it through the email binder: the app hears it and the row says so.
        EngineProcess.onUiThread(app, () -> ((IZ7Email) email.binder).queryFolderCount(account.accountId, mailId, 0));
        Intent canceled = waitForBroadcast(app, "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_CANCELED");
        assertEquals(mailId, canceled.getIntExtra("message_id", -1));
        try (Cursor c = app.getContentResolver().query(Attachments.attachmentsUri, new String[] {"status"},
                "email_id=? AND pos=?", new String[] {String.valueOf(mailId), "0"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(6, c.getInt(0));
        }
    }

    @Test
    public void downloadOfAnAttachmentTheRelayDoesNotHoldFails() throws Exception {
        relay = new RelayStandIn();
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        ClientContext client = EngineProcess.start(app);
        EngineProcess.useRelay(app, client, relay.getPort(), 5);
        Z7Account account = EngineClient.account(client, 256);
        client.getSettingsStore().acquireConnection();
        for (int i = 0; i < 80 && !client.getSettingsStore().isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("registered", client.getSettingsStore().isConnected());
        int mailId = storeMailWithAttachment(app, client, account);

        download(client, account, mailId);
        Intent failed = waitForBroadcast(app, "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_FAILED");
        assertEquals(mailId, failed.getIntExtra("message_id", -1));
        assertEquals(0, failed.getIntExtra("attachment_id", -1));
        try (Cursor c = app.getContentResolver().query(Attachments.attachmentsUri, new String[] {"status"},
                "email_id=? AND pos=?", new String[] {String.valueOf(mailId), "0"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("download failed", 6, c.getInt(0));
        }
        assertTrue("no completion", !actions(app).contains("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_COMPLETED"));
    }

    /** A stored mail of the account with one attachment, notes.txt at position 0; its id. */
    private static int storeMailWithAttachment(Application app, ClientContext client, Z7Account account) {
        ContentValues mail = new ContentValues();
        mail.put("account_id", account.accountId);
        mail.put("folder_id", 1);
        mail.put("subject", "report");
        mail.put("has_attachments", 1);
        Uri row = app.getContentResolver().insert(Emails.accountEmailsUri(client.getClientId()), mail);
        int mailId = Integer.parseInt(row.getLastPathSegment());
        ContentValues attachment = new ContentValues();
        attachment.put("email_id", mailId);
        attachment.put("pos", 0);
        attachment.put("file_name", "notes.txt");
        attachment.put("size", 120);
        app.getContentResolver().insert(Attachments.attachmentsUri, attachment);
        return mailId;
    }

    /** Runs the download task of the mail's first attachment on the engine's scheduler. */
    private static void download(ClientContext client, Z7Account account, int mailId) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SDTask task = new SDTask(SdTaskType.ATTACHMENT_DOWNLOAD, account);
        task.setParam(1, Integer.valueOf(account.accountId));
        task.setParam(2, Integer.valueOf(mailId));
        task.setParam(3, Integer.valueOf(0));
        task.setParam(4, null);
        client.getSyncManager().dispatch(task);
    }

    private static List<String> actions(Application app) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static Intent waitForBroadcast(Application app, String action) throws InterruptedException {
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            actions.clear();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                actions.add(intent.getAction());
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(action + " not among " + actions);
    }
}
