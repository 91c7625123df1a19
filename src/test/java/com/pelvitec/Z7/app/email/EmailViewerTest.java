package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.contact.ClientContext;
import com.pelvitec.Z7.app.AttachmentDetailsActivity;
import com.pelvitec.Z7.app.FileBrowserActivity;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.mail.EasAccountSetup;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The viewer steps to the next and previous message; an attachment's download button reaches the
 * engine's download task through the details screen and the client API; a plain mail of the
 * ActiveSync account shows no meeting answers and no Cc row, its meeting request its answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Local.class })
public class EmailViewerTest extends EasAccountSetup {

    private static long mail(long folder, String subject, long time, int attachments) {
        long[] id = new long[1];
        UiWithEngine.asEngine(() -> id[0] = UiWithEngine.insert(UiWithEngine.forClient(Emails.emailsUri), "account_id", 5,
                "folder_id", folder, "subject", subject, "_from", "ann@example.com", "_to", "test@example.com",
                "delivery_time", time, "is_unread", 0, "body", "text", "has_attachments", attachments));
        return id[0];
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

    @Test
    public void viewerStepsBetweenMessagesAndDownloadsAnAttachment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the account's attachment downloads ride on the relay link
        EngineProcess.relayBrand(app);
        long inbox = UiWithEngine.previousRun(app)[0];
        ClientContext client = UiWithEngine.startProgram();
        long report = mail(inbox, "Report", 1700000000000L, 1);
        mail(inbox, "Lunch", 1700000100000L, 0);
        UiWithEngine.asEngine(() -> UiWithEngine.insert(Attachments.attachmentsUri, "email_id", report, "pos", 0,
                "file_name", "notes.txt", "size", 120, "can_download", 1));
        // newest first: Lunch, then Report
        EmailViewer viewer = fromLauncher(0);
        View shown = viewer.getWindow().getDecorView();
        assertTrue(texts(shown, new ArrayList<>()).toString(), texts(shown, new ArrayList<>()).contains("Lunch"));

        // the next message, and back
        assertTrue(viewer.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(shown, new ArrayList<>()).toString(), texts(shown, new ArrayList<>()).contains("Report"));
        assertTrue(texts(shown, new ArrayList<>()).toString(), texts(shown, new ArrayList<>()).contains("Attachments (1)"));
        assertTrue(viewer.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(shown, new ArrayList<>()).toString(), texts(shown, new ArrayList<>()).contains("Lunch"));
        viewer.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        shadowOf(Looper.getMainLooper()).idle();

        // the attachment's download button opens its details, which start the download in the engine
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        View download = viewer.findViewById(R.id.download_icon);
        assertNotNull(download);
        download.performClick();
        Intent details = shadowOf(viewer).getNextStartedActivity();
        assertEquals(AttachmentDetailsActivity.class.getName(), details.getComponent().getClassName());
        AttachmentDetailsActivity save = Robolectric.buildActivity(AttachmentDetailsActivity.class, details).setup().get();
        // where to save it: the file browser answers
        Intent browse = shadowOf(save).getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());
        File target = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        shadowOf(save).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target))
                .putExtra("path", target.getParent()).putExtra("filename", "notes.txt"));
        // the engine holds the download task for the message's attachment, queued for the account's link
        Field tasks = TaskManager.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        SDTask queued = null;
        for (int i = 0; i < 30 && queued == null; i++) {
            UiWithEngine.idle(100);
            for (Object task : ((Map<?, ?>) tasks.get(client.getTaskManager())).values()) {
                if (((SDTask) task).getType() == SdTaskType.ATTACHMENT_DOWNLOAD) {
                    queued = (SDTask) task;
                }
            }
        }
        assertNotNull(queued);
        assertEquals(Integer.valueOf((int) report), queued.getParam(2));
        assertEquals(Uri.fromFile(target).toString(), queued.getParam(4));
    }

    @Test
    public void htmlMailShownAsPlainTextShowsItsOwnText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long inbox = UiWithEngine.previousRun(app)[0];
        UiWithEngine.startProgram();
        mail(inbox, "Report", 1700000000000L, 0);
        UiWithEngine.asEngine(() -> UiWithEngine.insert(UiWithEngine.forClient(Emails.emailsUri), "account_id", 5,
                "folder_id", inbox, "subject", "Lunch", "_from", "ann@example.com", "_to", "test@example.com",
                "delivery_time", 1700000100000L, "is_unread", 0, "body", "Noon at the cafe",
                "html_body", "<p>Noon at the <b>cafe</b></p>", "has_attachments", 0));
        // the plain mail first, then the newer HTML mail, which is switched to its plain text
        EmailViewer viewer = fromLauncher(1);
        viewer.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(R.id.switchBodyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = shadowOf((android.webkit.WebView) viewer.findViewById(R.id.html_body))
                .getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("Noon at the cafe"));
    }

    /** Opens the account's inbox from the launcher and the viewer on the row at that position. */
    private static EmailViewer fromLauncher(int position) {
        EmailListActivity list = EmailListSelectionTest.accountList(5);
        ListView rows = list.findViewById(R.id.list_content);
        list.onItemClick(rows, null, position, rows.getAdapter().getItemId(position));
        EmailViewer viewer = Robolectric.buildActivity(EmailViewer.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    /** Opens the viewer on the list's mail of that subject, as a tap on its row does. */
    private static EmailViewer open(EmailListActivity list, ListView rows, String subject) {
        int i = EasEmailScreensTest.row(rows, subject);
        list.onItemClick(rows, null, i, rows.getAdapter().getItemId(i));
        return Robolectric.buildActivity(EmailViewer.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @Test
    public void plainMailShowsNoAnswersOrCcAndTheMeetingRequestItsAnswers() throws Exception {
        addAccountSyncing(com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore.AUTHORITY);
        waitFor(() -> synced("6"));
        EmailListActivity list = EasEmailScreensTest.inbox();
        ListView rows = list.findViewById(R.id.list_content);
        waitFor(() -> rows.getAdapter().getCount() >= 3);
        String accept = app.getString(R.string.button_accept);
        EmailViewer plain = open(list, rows, "Welcome");
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(plain.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.containsAll(List.of("alice@example.com", "test@example.com", "Welcome")));
        assertFalse(shown.toString(), shown.contains(accept) || shown.contains("Tentative"));
        assertFalse(plain.findViewById(R.id.cc_layout).isShown());
        View meeting = open(list, rows, "Planning meeting").getWindow().getDecorView();
        waitFor(() -> texts(meeting, new ArrayList<>()).contains(accept));
        List<String> answers = texts(meeting, new ArrayList<>());
        assertTrue(answers.toString(), answers.containsAll(
                List.of(accept, "Tentative", app.getString(R.string.button_decline), "Room 1")));
    }
}
