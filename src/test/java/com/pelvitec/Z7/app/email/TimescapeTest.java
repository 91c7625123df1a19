package com.pelvitec.Z7.app.email;

import com.valrevio.Z7.EngineProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvitec.Z7.app.timescape.TimescapeBroadcastHandlerService;
import com.pelvitec.Z7.common.contract.Emails;
import com.valrevio.Z7.WithEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The timescape host reads the app's mail through the timescape provider, marks a mail read
 * through it (the receiver and service hand that to the engine) and opens a mail in the external
 * viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class TimescapeTest extends WithEngine {

    private static final Uri TIMESCAPE_EMAILS = Uri.parse("content://com.valrevio.Z7.provider.timescape/emails");

    /** Delivers the broadcast to the receivers that the manifest declares for it. */
    private static void deliver(Application app, Intent intent) throws Exception {
        assertTrue("no receiver for " + intent, EngineProcess.broadcast(app, intent) > 0);
    }

    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    private static int unread(Application app, long mail) {
        try (Cursor c = app.getContentResolver().query(Emails.emailsUri, new String[] { "is_unread" }, "_id=?",
                new String[] { String.valueOf(mail) }, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void timescapeListsMarksReadAndOpensMailInTheExternalViewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long inbox = UiWithEngine.previousRun(app)[0];
        UiWithEngine.startProgram();
        long[] mail = new long[1];
        UiWithEngine.asEngine(() -> mail[0] = UiWithEngine.insert(UiWithEngine.forClient(Emails.emailsUri), "account_id", 5,
                "folder_id", inbox, "subject", "Quarterly report", "_from", "Ann <ann@example.com>", "_to", "test@example.com",
                "delivery_time", 1700000000000L, "is_unread", 1, "body", "Figures attached."));

        // the host lists the mail and its unread count
        try (Cursor listed = app.getContentResolver().query(TIMESCAPE_EMAILS, null, null, null, null)) {
            assertTrue(listed.moveToFirst());
            assertEquals("Quarterly report", listed.getString(listed.getColumnIndexOrThrow("subject")));
            assertEquals(mail[0], listed.getLong(listed.getColumnIndexOrThrow("_id")));
        }
        try (Cursor count = app.getContentResolver().query(Uri.withAppendedPath(TIMESCAPE_EMAILS, "unread"), null, null, null, null)) {
            assertTrue(count.moveToFirst());
            assertEquals(1, count.getInt(0));
        }

        // the host marks it read: the provider's broadcast reaches the receiver, its service the engine
        ContentValues read = new ContentValues();
        read.put("is_unread", 0);
        assertEquals(1, app.getContentResolver().update(TIMESCAPE_EMAILS, read, "_id='" + mail[0] + "'", null));
        Intent updated = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.valrevio.Z7.PIVOT_ITEM_UPDATED".equals(sent.getAction())) {
                updated = sent;
            }
        }
        assertNotNull(updated);
        deliver(app, updated);
        Intent handle = shadowOf(app).getNextStartedService();
        while (handle != null && (handle.getComponent() == null
                || !TimescapeBroadcastHandlerService.class.getName().equals(handle.getComponent().getClassName()))) {
            handle = shadowOf(app).getNextStartedService();
        }
        assertNotNull(handle);
        Robolectric.buildService(TimescapeBroadcastHandlerService.class, handle).create().startCommand(0, 1);
        assertTrue(UiWithEngine.until(() -> unread(app, mail[0]) == 0));

        // the host opens the mail: the external viewer shows it
        deliver(app, new Intent("com.sonyericsson.android.timescape.plugin.intent.action.ITEM_SELECTED")
                .putExtra("com.sonyericsson.android.timescape.plugin.intent.extra.SOURCE_ID", mail[0]));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ExternalMailViewer.class.getName(), open.getComponent().getClassName());
        ExternalMailViewer viewer = Robolectric.buildActivity(ExternalMailViewer.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(viewer.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Quarterly report"));
    }
}
