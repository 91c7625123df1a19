package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvitec.Z7.common.contract.Emails;

import com.valrevio.Z7.WithEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The email screens with an account, as the launcher opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Local.class })
public class EmailWithAccountTest extends WithEngine {

    private static EmailFront launch() {
        EmailFront front = Robolectric.buildActivity(EmailFront.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return front;
    }

    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    @Test
    public void launcherShowsTheAccountTabItsInboxAndAMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long inbox = UiWithEngine.previousRun(app)[0];
        UiWithEngine.startProgram();
        long[] mail = new long[1];
        UiWithEngine.asEngine(() -> mail[0] = UiWithEngine.insert(UiWithEngine.forClient(Emails.emailsUri), "account_id", 5,
                "folder_id", inbox, "subject", "Quarterly report", "_from", "Ann <ann@example.com>", "_to", "test@example.com",
                "delivery_time", 1700000000000L, "is_unread", 1, "body", "Figures attached."));
        EmailFront front = launch();
        assertFalse(front.isFinishing());
        // tabs Home, All, one per account, Search; Home first
        TabHost host = front.getTabHost();
        assertEquals(4, host.getTabWidget().getTabCount());
        assertEquals("home", host.getCurrentTabTag());
        assertTrue(front.getCurrentActivity() instanceof EmailHomeActivity);
        ListView accounts = front.getCurrentActivity().findViewById(com.valrevio.Z7.R.id.provider_list);
        assertEquals(1, accounts.getAdapter().getCount());
        List<String> home = texts(accounts.getAdapter().getView(0, null, accounts), new ArrayList<>());
        assertTrue(home.toString(), home.contains("Work"));

        front.selectById(5);
        shadowOf(Looper.getMainLooper()).idle();
        Activity tab = front.getCurrentActivity();
        assertTrue(String.valueOf(tab), tab instanceof EmailListActivity);
        ListView list = tab.findViewById(com.valrevio.Z7.R.id.list_content);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        List<String> rowTexts = texts(row, new ArrayList<>());
        assertTrue(rowTexts.toString(), rowTexts.contains("Quarterly report"));

        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(EmailViewer.class.getName(), open.getComponent().getClassName());
        EmailViewer viewer = Robolectric.buildActivity(EmailViewer.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(viewer.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Quarterly report"));
        // and the engine marks it read
        assertTrue(UiWithEngine.until(() -> {
            try (Cursor read = app.getContentResolver().query(Emails.emailsUri, new String[] { "is_unread" }, "_id=?",
                    new String[] { String.valueOf(mail[0]) }, null)) {
                return read.moveToFirst() && read.getInt(0) == 0;
            }
        }));
    }
}
