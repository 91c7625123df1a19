package com.pelvitec.Z7.service.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.service.account.RelayMailTest;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import standin.relay.RelayStandIn;

/**
 * Attachment download from the engine's start, of the attachment of a mail that the relay
 * delivered: the email binder's download call starts it and the app hears that it started; the
 * UI's cancel through the email binder stops it, is broadcast and marks the attachment's row. A
 * download that the relay fails (it holds no bytes for the attachment) ends in the failed
 * broadcast and row state.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentDownloadFromEngineTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();
    private Application app;
    private Z7Account account;
    private IZ7Email email;

    @After
    public void release() {
        // The link drops while the engine still lists the accounts, as a relay that goes away.
        relay.stop();
        EngineClient.release();
    }

    @Test
    public void downloadStartsAndTheEmailBinderCancelsIt() throws Exception {
        relay.putAttachment("notes.txt", new byte[4000000]);
        int mailId = downloadReport();
        Intent started = waitForBroadcast(app, "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_STARTED");
        assertEquals(account.accountId, started.getIntExtra("account_id", -1));
        assertEquals(mailId, started.getIntExtra("message_id", -1));
        assertEquals(0, started.getIntExtra("attachment_id", -1));
        assertEquals("notes.txt", started.getStringExtra("message"));

        // The UI cancels it through the email binder: the app hears it and the row says so.
        EngineProcess.onUiThread(app, () -> email.queryFolderCount(account.accountId, mailId, 0));
        Intent canceled = waitForBroadcast(app, "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_CANCELED");
        assertEquals(mailId, canceled.getIntExtra("message_id", -1));
        assertEquals(6, status(mailId));
    }

    @Test
    public void downloadOfAnAttachmentTheRelayDoesNotHoldFails() throws Exception {
        int mailId = downloadReport();
        Intent failed = waitForBroadcast(app, "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_FAILED");
        assertEquals(mailId, failed.getIntExtra("message_id", -1));
        assertEquals(0, failed.getIntExtra("attachment_id", -1));
        assertEquals("download failed", 6, status(mailId));
        assertTrue("no completion", !RelayMailTest.actions(app).contains("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_COMPLETED"));
    }

    /**
     * The user's relay account gets the relay's mails, and the UI asks the engine to download the
     * attachment of the Report mail through the email binder; the mail's id.
     */
    private int downloadReport() throws Exception {
        relay.start(0);
        app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        ClientContext client = EngineProcess.start(app);
        email = (IZ7Email) EngineProcess.bind(app, ServiceUris.emailUri).binder;
        account = EngineClient.account(app, client, relay);
        int mailId = EngineClient.mailFromRelay(app, client, account, "Report");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // no path: the engine picks where the attachment goes
        EngineProcess.onUiThread(app, () -> email.updateField(account.accountId, mailId, 0, null));
        return mailId;
    }

    private int status(int mailId) {
        try (Cursor c = app.getContentResolver().query(Attachments.attachmentsUri, new String[] {"status"},
                "email_id=? AND pos=?", new String[] {String.valueOf(mailId), "0"}, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    /** The broadcast with the action, waited for up to 10 s as the engine's time goes on. */
    private static Intent waitForBroadcast(Application app, String action) throws InterruptedException {
        Intent[] found = {null};
        EngineProcess.await(EngineClient.clockMoves(() -> {
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        }), 10);
        assertTrue(action + " not among " + RelayMailTest.actions(app), found[0] != null);
        return found[0];
    }
}
