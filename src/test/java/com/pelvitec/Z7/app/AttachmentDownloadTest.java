package com.pelvitec.Z7.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ProgressBar;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import com.valrevio.Z7.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.relay.RelayStandIn;

/**
 * The viewer's attachment screen downloads the attachment of a mail that the relay delivered
 * through the engine over the relay, in chunks on the data transfer content: the
 * app hears that the download started, the screen's bar follows the engine's progress, and the
 * screen opens the finished file.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentDownloadTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();

    @After
    public void stop() {
        // The link drops while the engine still lists the accounts, as a relay that goes away.
        relay.stop();
        EngineClient.release();
    }

    @Test
    public void detailsScreenDownloadsOverTheRelayAndOpensTheFile() throws Exception {
        byte[] content = new byte[70000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        relay.putAttachment("notes.txt", content);
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        ClientContext client = EngineProcess.start(app);
        Z7Account account = EngineClient.account(app, client, relay);
        // the relay's mail with the attachment arrives in the Inbox
        int mailId = EngineClient.mailFromRelay(app, client, account, "Report");

        // the device has a text viewer and a card with room
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.Text";
        File target = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT)
                        .setDataAndType(Uri.fromFile(target), "text/plain"), viewer);

        // the viewer's attachment row opens the details screen, which asks where to save it
        AttachmentDetailsActivity screen = Robolectric.buildActivity(AttachmentDetailsActivity.class,
                new Intent("com.valrevio.Z7.ACTION_ATTACHMENT_DETAILS").putExtra("message_id", mailId)
                        .putExtra("attachment_pos", 0).putExtra("account_id", account.accountId))
                .setup().get();
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());
        shadowOf(screen).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target))
                .putExtra("path", target.getParent()).putExtra("filename", "notes.txt"));

        assertTrue("download started", EngineProcess.await(() -> new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().anyMatch(i ->
                "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_STARTED".equals(i.getAction())
                        && i.getIntExtra("message_id", -1) == mailId), 15));
        // the engine's progress reaches the screen's bar; once the file is complete the screen opens it
        Intent[] opened = new Intent[1];
        assertTrue("file opened", EngineProcess.await(() -> (opened[0] = shadowOf(screen).getNextStartedActivity()) != null, 15));
        ProgressBar bar = screen.findViewById(R.id.progress_horizontal);
        assertEquals(content.length, bar.getMax());
        assertEquals(content.length, bar.getProgress());
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals(Uri.fromFile(target), opened[0].getData());
        assertTrue(screen.isFinishing());
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

}
