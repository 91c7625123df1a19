package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.common.contract.Emails;
import com.valrevio.Z7.WithEngine;
import com.valrevio.Z7.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A mailto: link opens the editor, which asks the engine for a draft through the client API; send
 * hands the draft to the engine's outbox, and the editor closes.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailComposeTest extends WithEngine {

    @Test
    public void mailtoLinkComposesAndSendsThroughTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long[] folders = UiWithEngine.previousRun(app);
        UiWithEngine.startProgram();

        EmailEditor editor = Robolectric.buildActivity(EmailEditor.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@example.com?subject=Lunch"))).setup().get();
        UiWithEngine.until(() -> ((EditText) editor.findViewById(R.id.to_auto_complete)).getText().toString().trim().length() > 0);
        assertEquals("bob@example.com", ((EditText) editor.findViewById(R.id.to_auto_complete)).getText().toString().trim());
        ((EditText) editor.findViewById(R.id.email_body)).setText("At noon?");
        editor.findViewById(R.id.send).performClick();
        UiWithEngine.until(() -> {
            try (Cursor stored = app.getContentResolver().query(Emails.emailsUri, new String[] { "_id" },
                    "account_id=?", new String[] { "5" }, null)) {
                return stored.getCount() > 0 && editor.isFinishing();
            }
        });

        Cursor sent = app.getContentResolver().query(Emails.emailsUri,
                new String[] { "_to", "subject", "body", "folder_id" }, "account_id=?", new String[] { "5" }, null);
        assertTrue(sent.moveToFirst());
        assertEquals("Lunch", sent.getString(1));
        assertEquals("At noon?", sent.getString(2));
        assertEquals(folders[2], sent.getLong(3));
        sent.close();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void attachedFileGoesWithItsMimeType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UiWithEngine.previousRun(app);
        UiWithEngine.startProgram();
        EmailEditor editor = Robolectric.buildActivity(EmailEditor.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@example.com"))).setup().get();
        UiWithEngine.until(() -> ((EditText) editor.findViewById(R.id.to_auto_complete)).getText().toString().trim().length() > 0);
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.pdf");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), new byte[] { '%', 'P', 'D', 'F' });
        // the attach item asks Android for a file; the file browser answers with its uri
        shadowOf(editor).clickMenuItem(R.id.email_attach);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(notes)));
        String[] type = new String[1];
        UiWithEngine.until(() -> {
            try (Cursor attached = app.getContentResolver().query(Attachments.attachmentsUri,
                    new String[] { "mime_type" }, "file_name=?", new String[] { "notes.pdf" }, null)) {
                return attached.moveToFirst() && (type[0] = attached.getString(0)) != null;
            }
        });
        assertEquals("application/pdf", type[0]);
    }
}
