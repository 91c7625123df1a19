package com.pelvitec.Z7.service.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.Z7AttachmentInfo;
import com.pelvitec.Z7.common.Z7EmailData;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.service.account.MailSyncDataStore;
import com.pelvitec.Z7.service.account.RelayMailTest;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.SyncItem;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.relay.RelayStandIn;

/**
 * Attachment upload from the engine's start: the UI writes a draft with an attachment and sends it
 * through the email binder, the engine sends the mail to the relay, the relay queues it, and the
 * engine uploads the attachment's bytes to the relay on the data transfer content (its info task
 * done with the relay's answer), marking the attachment's row as uploaded, as it does for a second
 * mail's attachment sent just after; with their uploads in, the relay takes both mails, and they
 * leave the Outbox for Sent with the sent broadcast. An upload that the relay refuses fails the
 * mail back to Drafts.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentUploadFromEngineTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();
    private EngineProcess.Connection email;
    private Z7Account account;
    private ClientContext client;

    @After
    public void stop() {
        // The link drops while the engine still lists the accounts, as a relay that goes away.
        relay.stop();
        EngineClient.release();
    }

    @Test
    public void sentMailsAttachmentsAreUploadedToTheRelay() throws Exception {
        connect();
        byte[] plan = content(50000);
        sendMailWithAttachment("plan.pdf", plan);
        // The engine sends the mail from the outbox; the relay answers that it queued the mail,
        // and the engine then uploads the attachment. A second mail sent just after the first:
        // both attachments arrive whole.
        byte[] notes = content(12345);
        sendMailWithAttachment("notes.pdf", notes);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue("uploaded", EngineProcess.await(() -> relay.getUploads().size() == 2
                && status(app, "plan.pdf") == 4 && status(app, "notes.pdf") == 4, 20));
        assertArrayEquals(plan, relay.getUploads().stream().filter(u -> u.length == plan.length).findFirst().get());
        assertArrayEquals(notes, relay.getUploads().stream().filter(u -> u.length == notes.length).findFirst().get());
        // The relay's answers to the upload infos finished their tasks: none waits in the engine's task list.
        Field tasks = TaskManager.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        assertTrue(((Map<?, ?>) tasks.get(client.getTaskManager())).values().stream()
                .noneMatch(task -> ((SDTask) task).getType() == SdTaskType.ATTACHMENT_UPLOAD_INFO));
        // With its uploads in, the relay takes each mail: both leave the Outbox for Sent with the sent broadcast.
        assertTrue("out of the Outbox", EngineProcess.await(() -> RelayMailTest.folder(app, client, "plan.pdf") == 5 && RelayMailTest.folder(app, client, "notes.pdf") == 5, 20));
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.valrevio.Z7.EMAIL_SENT".equals(i.getAction())).count());
    }

    @Test
    public void refusedUploadPutsTheMailBackInDrafts() throws Exception {
        relay.refuseUploads();
        connect();
        int mailId = sendMailWithAttachment("plan.pdf", content(40000));
        MailSyncDataStore mails = (MailSyncDataStore) account.getServices().getDataStore((short) 256);
        SyncItem[] drafts = new SyncItem[1];
        mails.getSpecialFolder(4, drafts);
        int draftsId = ((FolderIdentifier) drafts[0]).getLocalId();

        Application app = RuntimeEnvironment.getApplication();
        assertTrue("back in drafts", EngineProcess.await(() -> mails.getMail(mailId).getFolderId() == draftsId, 20));
        assertTrue("upload reset", EngineProcess.await(() -> status(app, "plan.pdf") == 0, 20));
        assertTrue(relay.getUploads().isEmpty());
    }

    /** Connects the engine to the relay with a mail account and binds the email service, as the compose screen does. */
    private void connect() throws Exception {
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        client = EngineProcess.start(app);
        email = EngineProcess.bind(app, ServiceUris.emailUri);
        account = EngineClient.account(app, client, relay);
    }

    private static byte[] content(int size) {
        byte[] content = new byte[size];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        return content;
    }

    /** Sends a mail with the content attached under the file name from the UI, as the compose screen does; returns the mail's id. */
    private int sendMailWithAttachment(String name, byte[] content) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content);

        Uri[] draft = {null};
        IZ7Email binder = (IZ7Email) email.binder;
        EngineProcess.onUiThread(app, () -> {
            Z7EmailData mail = new Z7EmailData();
            mail.values.put("account_id", account.accountId);
            mail.values.put("subject", name);
            mail.values.put("_to", "someone@example.com");
            mail.values.put("body", "attached");
            mail.values.put("has_attachments", 1);
            draft[0] = binder.insertEmail(mail);
            Z7AttachmentInfo attachment = new Z7AttachmentInfo();
            attachment.values.put("file_name", name);
            attachment.values.put("size", content.length);
            attachment.values.put("uri", Uri.fromFile(file).toString());
            binder.saveAttachment(draft[0], attachment);
            binder.countItems(draft[0]);
        });
        return Integer.parseInt(draft[0].getLastPathSegment());
    }

    /** The special id of the folder that holds the mail with the subject. */
    private static int status(Application app, String name) {
        try (Cursor c = app.getContentResolver().query(Attachments.attachmentsUri, new String[] {"status"},
                "file_name=?", new String[] {name}, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

}
