package com.pelvitec.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import standin.relay.RelayStandIn;

/**
 * An attachment downloads from the engine's start: the download task of a stored mail's
 * attachment asks the relay for its size and then for its chunks on the data transfer content,
 * writes them to the attachment's file and tells the app that it completed.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayAttachmentDownloadTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();

    private ClientContext client;

    /** The accounts this test made leave the client, and the relay stops. */
    @After
    public void stop() {
        if (client != null) {
            client.getAccountList().clearAccounts();
        }
        relay.stop();
    }

    @Test
    public void attachmentDownloadsInChunksFromTheRelay() throws Exception {
        // Two chunks of the downloader's 32 KB and a short last one.
        byte[] content = new byte[70000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        relay.putAttachment("notes.txt", content);
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        client = EngineProcess.start(app);
        assertTrue("settings pushed", EngineProcess.useRelay(app, client, relay.getPort(), 8));
        Z7Account account = EngineClient.account(client, 256);
        client.getSettingsStore().acquireConnection();
        assertTrue("registered", EngineProcess.await(() -> client.getSettingsStore().isConnected(), 8));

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
        attachment.put("size", content.length);
        app.getContentResolver().insert(Attachments.attachmentsUri, attachment);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SDTask task = new SDTask(SdTaskType.ATTACHMENT_DOWNLOAD, account);
        task.setParam(1, Integer.valueOf(account.accountId));
        task.setParam(2, Integer.valueOf(mailId));
        task.setParam(3, Integer.valueOf(0));
        task.setParam(4, null);
        client.getSyncManager().dispatch(task);

        Intent[] completed = {null};
        assertTrue("download completed", EngineProcess.await(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_COMPLETED".equals(intent.getAction())) {
                    completed[0] = intent;
                }
            }
            return completed[0] != null;
        }, 8));
        assertEquals(mailId, completed[0].getIntExtra("message_id", -1));
        // The attachment's file, named in the broadcast, holds what the relay served.
        String name = completed[0].getStringExtra("message");
        File file;
        try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            file = files.filter(f -> f.getFileName().toString().equals(name)).findFirst().get().toFile();
        }
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

}
