package com.pelvitec.Z7.mail.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.account2.LifecycleCallback;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.ServiceClient;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.mail.EasAccountSetup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The mail service client as the screens call it (ConnectionManager.getEngine(accountId)), with
 * an ActiveSync account in the engine: the viewer's body download, unread mark and counts, and
 * the editor's draft with its attachments.
 */
@RunWith(RobolectricTestRunner.class)
public class MailServiceTest extends EasAccountSetup {

    /** What the screens' lifecycle callbacks hear. */
    private static class Heard implements LifecycleCallback {
        final List<Object> events = new ArrayList<Object>();

        @Override
        public synchronized void onResult(Object result) {
            events.add(result);
        }

        @Override
        public synchronized void onStart() {
            events.add("start");
        }

        @Override
        public synchronized void onStop() {
            events.add("stop");
        }
    }

    private String value(Uri uri, String column, String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, selection, args, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void viewerLoadsTheBodyMarksUnreadAndCounts() throws Exception {
        addAccount();
        MailService mail = client.getEngine(1);

        // EmailViewerBase.requestFullBody: "read more" of a message whose body came in cut short
        MessageController report = message("Report");
        ContentValues cut = new ContentValues();
        cut.put("body", "Please find");
        cut.put("missing_body", 1);
        app.getContentResolver().update(Emails.accountEmailsUri(1), cut, "subject=?", new String[] { "Report" });
        // The gate's callback hears "start"; the download is heard on callback 68 (its isDownloading),
        // by a handler that registers again on each message as DownloadMessageHandler does.
        Heard body = new Heard();
        ServiceClient screen = ((ClientApplication) app).getServiceClient();
        screen.registerCallback(68, new Handler(((ClientApplication) app).getUiLooper()) {
            @Override
            public void handleMessage(Message msg) {
                screen.registerCallback(68, this);
                body.onResult(msg.getData().getBoolean("isDownloading"));
            }
        });
        report.loadBody("text/plain", body);
        waitFor(() -> body.events.contains(false));
        assertEquals("0", value(Emails.accountEmailsUri(1), "missing_body", "subject=?", "Report"));
        assertEquals("Please find the report attached.", value(Emails.accountEmailsUri(1), "body", "subject=?", "Report"));
        assertEquals(List.of("start", true, false), body.events);
        assertTrue(report.isBusy());

        // EmailViewer's "mark unread"
        assertTrue(serverItem("Report").read);
        report.markUnread();
        waitFor(() -> !serverItem("Report").read);
        assertFalse(serverItem("Report").read);

        // AccountDetailsActivity's counts
        Heard counts = new Heard();
        mail.loadCounts(counts);
        waitFor(() -> !counts.events.isEmpty());
        assertTrue(counts.events.get(0) instanceof FolderFlags);
    }

    @Test
    public void editorKeepsItsDraftAndAttachments() throws Exception {
        addAccount();
        MailService mail = client.getEngine(1);
        ContentValues values = new ContentValues();
        values.put("account_id", 1);
        values.put("_to", "alice@example.com");
        values.put("subject", "Draft");
        EmailDataHolder draft = new EmailDataHolder();
        draft.putValues(values);
        Uri[] uri = new Uri[1];
        mail.insertEmail(draft, result -> uri[0] = (Uri) result);
        waitFor(() -> uri[0] != null);
        assertNotNull(uri[0]);
        String id = uri[0].getLastPathSegment();

        // EmailEditor saves the draft again
        values.put("subject", "Draft, later");
        EmailDataHolder later = new EmailDataHolder();
        later.putValues(values);
        mail.updateEmail(uri[0], later);
        waitFor(() -> "Draft, later".equals(value(Emails.accountEmailsUri(1), "subject", "_id=?", id)));
        assertEquals("Draft, later", value(Emails.accountEmailsUri(1), "subject", "_id=?", id));

        // adds the original's attachment when forwarding, and takes it off again
        AttachmentInfoBuilder attachment = new AttachmentInfoBuilder();
        attachment.setFileName("report.txt");
        attachment.setSize(Long.valueOf(27));
        attachment.setEstimatedSize(Long.valueOf(27));
        attachment.setDisplayName("report.txt");
        mail.saveAttachment(uri[0], attachment);
        waitFor(() -> value(Attachments.attachmentsUri, "_id", "email_id=?", id) != null);
        String attachmentId = value(Attachments.attachmentsUri, "_id", "email_id=?", id);
        assertNotNull(attachmentId);
        mail.setUriState(uri[0], Integer.parseInt(attachmentId));
        waitFor(() -> value(Attachments.attachmentsUri, "_id", "email_id=?", id) == null);
        assertEquals(null, value(Attachments.attachmentsUri, "_id", "email_id=?", id));
    }
}
