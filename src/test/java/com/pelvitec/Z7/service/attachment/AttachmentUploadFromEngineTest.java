package com.pelvitec.Z7.service.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import com.pelvitec.Z7.api.system.ConnectionSettings;
import com.pelvitec.Z7.app.ClientApplication;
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
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncItem3;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.token.Result;
import com.valrevio.Z7.EngineProcess;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.relay.RelayStandIn;

/**
 * Attachment upload from the engine's start: the UI writes a draft with an attachment and sends it
 * through the email binder, the engine sends the mail to the relay, the relay queues it, and the
 * engine uploads the attachment's bytes to the relay on the data transfer content, marking the
 * attachment's row as uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentUploadFromEngineTest {

    private final RelayStandIn relay = new RelayStandIn();

    @BeforeClass
    public static void bindDeclaredServices() {
        EngineProcess.bindDeclaredServices();
    }

    @AfterClass
    public static void plainBinds() {
        EngineProcess.plainBinds();
    }

    @Before
    public void newProcess() throws Exception {
        EngineProcess.newProcess();
    }

    @After
    public void stop() {
        EngineClient.release();
        relay.stop();
    }

    @Test
    public void sentMailsAttachmentIsUploadedToTheRelay() throws Exception {
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = EngineProcess.start(app);
        EngineProcess.Connection email = EngineProcess.bind(app, ServiceUris.emailUri);
        ((ClientApplication) app).getConnection().applyConfig(
                new ConnectionSettings("1", "127.0.0.1", relay.getPort(), null, false));
        assertTrue("settings pushed", await(() -> client.getServerConfig().getRelayPort() == relay.getPort()));
        // A mail account whose endpoint is up, as its first sync with the relay leaves it.
        Z7Account account = EngineClient.account(client, 256);
        account.setEndpointEnabled(true, false);
        client.getSettingsStore().acquireConnection();
        assertTrue("registered", await(() -> client.getSettingsStore().isConnected()));

        byte[] content = new byte[40000];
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

        // The engine sends the mail from the outbox; the relay answers that it queued the mail
        // (the delivery result that the sync handler hands the mail store for the sent item).
        int mailId = Integer.parseInt(draft[0].getLastPathSegment());
        MailSyncDataStore mails = (MailSyncDataStore) account.getServices().getDataStore((short) 256);
        SyncItem[] outbox = new SyncItem[1];
        mails.getSpecialFolder(2, outbox);
        SyncItemIdentifier sent = new SyncItemIdentifier(mailId, ((FolderIdentifier) outbox[0]).getLocalId(), -1,
                (short) 256, account.accountId);
        SyncItem3[] mapItem = new SyncItem3[1];
        assertTrue("mail sent", await(() -> (mapItem[0] = mails.findMapItem(sent)) != null));
        mails.handleFailure(outbox[0], sent, new SyncItem2(mapItem[0].getFolderId(), mapItem[0].getItemId(),
                (short) 0, (short) 0, (short) 101), Result.QUEUED);

        assertTrue("uploaded", await(() -> relay.getUploads().size() == 1 && status(app) == 4));
        assertArrayEquals(content, relay.getUploads().get(0));
    }

    private static int status(Application app) {
        try (Cursor c = app.getContentResolver().query(Attachments.attachmentsUri, new String[] {"status"},
                "file_name=?", new String[] {"plan.pdf"}, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Idles the main looper until the condition holds, for at most 8 s. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 160; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
