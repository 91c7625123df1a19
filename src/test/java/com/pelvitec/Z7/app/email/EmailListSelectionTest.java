package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pelvitec.Z7.app.FolderList;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.valrevio.Z7.WithEngine;
import com.valrevio.Z7.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The message list's multi-select delete, and a move through the folder list, reach the engine; the
 * Inbox shows no date header and All heads each date group once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Local.class })
public class EmailListSelectionTest extends WithEngine {

    private static long mail(long folder, String subject) {
        return mail(folder, subject, 1700000000000L);
    }

    private static long mail(long folder, String subject, long time) {
        long[] id = new long[1];
        UiWithEngine.asEngine(() -> id[0] = UiWithEngine.insert(UiWithEngine.forClient(Emails.emailsUri), "account_id", 5,
                "folder_id", folder, "subject", subject, "_from", "ann@example.com", "_to", "test@example.com",
                "delivery_time", time, "is_unread", 1, "body", "text"));
        return id[0];
    }

    /** The texts that a row shows, top to bottom: its text views that are visible with all their parents. */
    private static List<String> shown(View view, List<String> texts) {
        if (view.getVisibility() == View.VISIBLE && view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof android.view.ViewGroup
                && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            shown(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /** The mail list of that account, opened from the launcher as a tap on its tab does. */
    static EmailListActivity accountList(int accountId) {
        EmailFront front = Robolectric.buildActivity(EmailFront.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        front.selectById(accountId);
        shadowOf(Looper.getMainLooper()).idle();
        return (EmailListActivity) front.getCurrentActivity();
    }

    /** The texts of each row of the list. */
    private static List<List<String>> rowTexts(EmailListActivity list) {
        ListView rows = list.findViewById(R.id.list_content);
        List<List<String>> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            texts.add(shown(rows.getAdapter().getView(i, null, rows), new ArrayList<>()));
        }
        return texts;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static long folderOf(Application app, long mail) {
        Cursor c = app.getContentResolver().query(Emails.emailsUri, new String[] { "folder_id" }, "_id=?",
                new String[] { String.valueOf(mail) }, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    @Test
    public void selectedMessagesAreDeletedAndOneIsMovedToAFolderPicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long inbox = UiWithEngine.previousRun(app)[0];
        long archive = UiWithEngine.insert(Folders.foldersUri, "account_id", 5, "folder_id", -1, "content_id", 256,
                "special_id", 0, "name", "Archive", "kept_in_sync", 1);
        UiWithEngine.startProgram();
        long first = mail(inbox, "First");
        long second = mail(inbox, "Second");
        EmailListActivity list = accountList(5);
        ListView rows = list.findViewById(R.id.list_content);
        assertEquals(2, rows.getAdapter().getCount());

        // the row of "First" is checked: the footer shows; delete, yes
        int at = rows.getAdapter().getItemId(0) == first ? 0 : 1;
        View row = rows.getAdapter().getView(at, null, rows);
        ((CheckBox) row.findViewById(R.id.mail_selection_checkbox)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.footer_multiselect).getVisibility());
        list.findViewById(R.id.btn_multi_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiWithEngine.until(() -> folderOf(app, first) == -1 && !list.adapter.hasSelection());
        assertEquals(-1, folderOf(app, first));
        assertFalse(list.adapter.hasSelection());

        // "Second" is moved to the folder picked in the folder list
        Intent pick = new Intent(list, FolderList.class).putExtra("account_id", 5).putExtra("settings_mode", 0)
                .putExtra("associated_message_id", (int) second).putExtra("associated_message_folder_id", inbox);
        FolderList folders = Robolectric.buildActivity(FolderList.class, pick).setup().get();
        ListView folderRows = folders.getListView();
        int archiveRow = -1;
        for (int i = 0; i < folderRows.getAdapter().getCount(); i++) {
            View item = folderRows.getAdapter().getView(i, null, folderRows);
            if (shows(item, "Archive")) {
                archiveRow = i;
            }
        }
        assertTrue(archiveRow >= 0);
        shadowOf(folderRows).performItemClick(archiveRow);
        assertTrue(folders.isFinishing());
        Intent result = shadowOf(folders).getResultIntent();
        list.onActivityResult(2, Activity.RESULT_OK, result);
        UiWithEngine.until(() -> folderOf(app, second) == archive);
        assertEquals(archive, folderOf(app, second));
    }

    @Test
    public void inboxRowsShowNoHeaderAndAllHeadsEachDateGroupOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long inbox = UiWithEngine.previousRun(app)[0];
        UiWithEngine.startProgram();
        mail(inbox, "First");
        mail(inbox, "Second");
        mail(inbox, "Lunch", System.currentTimeMillis());
        EmailFront front = Robolectric.buildActivity(EmailFront.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        front.selectById(5);
        shadowOf(Looper.getMainLooper()).idle();
        List<List<String>> rows = rowTexts((EmailListActivity) front.getCurrentActivity());
        assertEquals(3, rows.size());
        for (List<String> row : rows) {
            assertFalse(row.toString(), row.contains("Header text") || row.contains("Today") || row.contains("Older"));
        }

        // All groups by date: each group's title once, above its first row
        front.selectTagged("all");
        shadowOf(Looper.getMainLooper()).idle();
        rows = rowTexts((EmailListActivity) front.getCurrentActivity());
        assertEquals(3, rows.size());
        assertEquals("Today", rows.get(0).get(0));
        assertEquals("Older", rows.get(1).get(0));
        List<String> all = new ArrayList<>();
        rows.forEach(all::addAll);
        assertEquals(all.toString(), 1, Collections.frequency(all, "Today"));
        assertEquals(all.toString(), 1, Collections.frequency(all, "Older"));
        assertFalse(all.toString(), all.contains("Header text"));
    }
}
