package com.pelvitec.Z7.service.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.Z7AttachmentInfo;
import com.pelvitec.Z7.common.Z7EmailData;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.service.account.MailSyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.SyncItem;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.relay.RelayStandIn;

/**
 * Attachment upload from the engine's start: the UI writes a draft with an attachment and sends it
 * through the email binder, the engine sends the mail to the relay, the relay queues it, and the
 * engine uploads the attachment's bytes to the relay on the data transfer content, marking the
 * attachment's row as uploaded. An upload that the relay refuses fails the mail back to Drafts.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentUploadFromEngineTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();
    private final byte[] content = new byte[40000];
    private Z7Account account;

    @After
    public void stop() {
        // The link drops while the engine still lists the accounts, as a relay that goes away.
        relay.stop();
        EngineClient.release();
    }

    @Test
    public void sentMailsAttachmentIsUploadedToTheRelay() throws Exception {
        sendMailWithAttachment();

        // The engine sends the mail from the outbox; the relay answers that it queued the mail,
        // and the engine then uploads the attachment.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue("uploaded", EngineProcess.await(() -> relay.getUploads().size() == 1 && status(app) == 4, 8));
        assertArrayEquals(content, relay.getUploads().get(0));
    }

    @Test
    public void refusedUploadPutsTheMailBackInDrafts() throws Exception {
        relay.refuseUploads();
        int mailId = sendMailWithAttachment();
        MailSyncDataStore mails = (MailSyncDataStore) account.getServices().getDataStore((short) 256);
        SyncItem[] drafts = new SyncItem[1];
        mails.getSpecialFolder(4, drafts);
        int draftsId = ((FolderIdentifier) drafts[0]).getLocalId();

        Application app = RuntimeEnvironment.getApplication();
        assertTrue("back in drafts", EngineProcess.await(() -> mails.getMail(mailId).getFolderId() == draftsId, 8));
        assertTrue("upload reset", EngineProcess.await(() -> status(app) == 0, 8));
        assertTrue(relay.getUploads().isEmpty());
    }

    /**
     * Connects the engine to the relay with a mail account and sends a mail with a 40000-byte
     * attachment from the UI, as the compose screen does; returns the mail's id.
     */
    private int sendMailWithAttachment() throws Exception {
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        ClientContext client = EngineProcess.start(app);
        EngineProcess.Connection email = EngineProcess.bind(app, ServiceUris.emailUri);
        account = EngineClient.account(app, client, relay);

        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        File file = new File(app.getFilesDir(), "plan.pdf");
        Files.write(file.toPath(), content);

        Uri[] draft = {null};
        IZ7Email binder = (IZ7Email) email.binder;
        EngineProcess.onUiThread(app, () -> {
            Z7EmailData mail = new Z7EmailData();
            mail.values.put("account_id", account.accountId);
            mail.values.put("subject", "plan");
            mail.values.put("_to", "someone@example.com");
            mail.values.put("body", "attached");
            mail.values.put("has_attachments", 1);
            draft[0] = binder.insertEmail(mail);
            Z7AttachmentInfo attachment = new Z7AttachmentInfo();
            attachment.values.put("file_name", "plan.pdf");
            attachment.values.put("size", content.length);
            attachment.values.put("uri", Uri.fromFile(file).toString());
            binder.saveAttachment(draft[0], attachment);
            binder.countItems(draft[0]);
        });
        return Integer.parseInt(draft[0].getLastPathSegment());
    }

    private static int status(Application app) {
        try (Cursor c = app.getContentResolver().query(Attachments.attachmentsUri, new String[] {"status"},
                "file_name=?", new String[] {"plan.pdf"}, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

}
