package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.pelvitec.Z7.app.FileBrowserActivity;
import com.pelvitec.Z7.app.FolderList;
import com.pelvitec.Z7.app.preferences.EmailAccountPreferencesActivity;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.mail.EasAccountSetup;
import com.valrevio.Z7.R;

import standin.eas.EasStandInServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The email screens with an ActiveSync account as the wizard adds it, with no setting written by
 * the test: the list offers New mail and the mail actions, a reply and a forward (with its
 * attachment) reach the server, a mail moves through the folder picker, and the viewer offers the
 * attachment's download, reply and forward; Settings opens the account's settings; new mail takes
 * an attachment from the file browser, and its To suggests the device's contacts as the user types.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Local.class })
public class EasEmailScreensTest extends EasAccountSetup {

    static EmailListActivity inbox() {
        UiWithEngine.mainThreadAsUi();
        return EmailListSelectionTest.accountList(1);
    }

    /** The row of the list that shows the mail of that subject. */
    static int row(ListView rows, String subject) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) rows.getAdapter().getItem(i);
            if (subject.equals(c.getString(c.getColumnIndexOrThrow("subject")))) {
                return i;
            }
        }
        throw new AssertionError(subject);
    }

    private static boolean shows(View view, String text) {
        boolean found = view instanceof TextView && text.equals(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found |= shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static ContextMenu mailMenu(EmailListActivity list, ListView rows, int row) throws Exception {
        ContextMenu menu = new ContextMenuBuilder(list);
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                rows.getAdapter().getView(row, null, rows), row, rows.getAdapter().getItemId(row));
        list.onCreateContextMenu(menu, rows, info);
        // the row that was long-pressed, as the framework hands it to each item
        for (int i = 0; i < menu.size(); i++) {
            Method setInfo = menu.getItem(i).getClass().getDeclaredMethod("setMenuInfo", ContextMenu.ContextMenuInfo.class);
            setInfo.setAccessible(true);
            setInfo.invoke(menu.getItem(i), info);
        }
        return menu;
    }

    private static Set<Integer> ids(Menu menu) {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    /** Answers the mail of that row from its menu, as the editor that the menu opens sends it. */
    private void answer(EmailListActivity list, ListView rows, String subject, int action) throws Exception {
        ContextMenu menu = mailMenu(list, rows, row(rows, subject));
        assertTrue(menu.findItem(action).isVisible());
        list.onContextItemSelected(menu.findItem(action));
        EmailEditor editor = Robolectric.buildActivity(EmailEditor.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        EditText to = editor.findViewById(R.id.to_auto_complete);
        waitFor(() -> editor.messageUri != null);
        if (to.getText().toString().trim().isEmpty()) {
            to.setText("alice@example.com");
        }
        ((EditText) editor.findViewById(R.id.email_body)).setText("Thanks.");
        editor.findViewById(R.id.send).performClick();
    }

    private static int folderRow(ListView folderRows, String name) {
        for (int i = 0; i < folderRows.getAdapter().getCount(); i++) {
            if (shows(folderRows.getAdapter().getView(i, null, folderRows), name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /** Moves the mail of that subject from its menu into the folder picked. */
    private static void pickFolder(EmailListActivity list, ListView rows, String subject, String folder) throws Exception {
        ContextMenu menu = mailMenu(list, rows, row(rows, subject));
        list.onContextItemSelected(menu.findItem(R.id.mail_move_to_folder));
        Intent pick = shadowOf(list).getNextStartedActivity();
        FolderList folders = Robolectric.buildActivity(FolderList.class, pick).setup().get();
        shadowOf(folders.getListView()).performItemClick(folderRow(folders.getListView(), folder));
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
    }

    private boolean keptInSync(String folder) {
        try (Cursor c = app.getContentResolver().query(Folders.foldersUri, new String[] {"kept_in_sync"},
                "account_id=1 AND name=?", new String[] {folder}, null)) {
            return c.moveToFirst() && c.getInt(0) != 0;
        }
    }

    private EasStandInServer.Item sentItem(String command) {
        for (EasStandInServer.Item it : server.getItems().values()) {
            if (command.equals(it.get("command"))) {
                return it;
            }
        }
        throw new AssertionError(command);
    }

    @Test
    public void listOffersItsActionsAndAnswersMovesAndDownloadsReachTheServer() throws Exception {
        addAccount();
        EmailListActivity list = inbox();
        MenuBuilder options = new MenuBuilder(list);
        list.onCreateOptionsMenu(options);
        list.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.new_mail).isVisible());
        ListView rows = list.findViewById(R.id.list_content);
        waitFor(() -> rows.getAdapter().getCount() >= 3);
        // each menu holds the items that its own handler handles: the list's in the options menu, the mail's in its long-press menu
        assertEquals(Set.of(R.id.sort_date, R.id.check_email, R.id.new_mail, R.id.sort_subject, R.id.sort_sender,
                R.id.account_menu_pause, R.id.account_menu_resume, R.id.settings, R.id.change_folder), ids(options));
        assertEquals(Set.of(R.id.mail_move_to_folder, R.id.mail_read_unread, R.id.mail_read_fully, R.id.mail_forward,
                R.id.mail_reply, R.id.mail_reply_all, R.id.mail_delete, R.id.mail_voice_play, R.id.mail_compose),
                ids(mailMenu(list, rows, row(rows, "Welcome"))));
        // Settings opens the account's settings
        list.onOptionsItemSelected(options.findItem(R.id.settings));
        Intent[] prefs = {null};
        waitFor(() -> (prefs[0] = shadowOf(list).getNextStartedActivity()) != null);
        assertNotNull(prefs[0]);
        assertEquals(EmailAccountPreferencesActivity.class.getName(), prefs[0].getComponent().getClassName());
        assertEquals(1, prefs[0].getIntExtra("account_id", -1));

        // reply and forward (the report, with its attachment) go out as SmartReply and SmartForward
        answer(list, rows, "Welcome", R.id.mail_reply);
        waitFor(() -> server.getSent().size() >= 1);
        answer(list, rows, "Report", R.id.mail_forward);
        waitFor(() -> server.getSent().size() >= 2);
        assertTrue(server.getSent().toString(), server.getSent().get(0).startsWith("SmartReply:alice@example.com:"));
        assertTrue(server.getSent().toString(), server.getSent().get(1).startsWith("SmartForward:alice@example.com:"));
        assertEquals("report.txt", sentItem("SmartForward").get("attachment"));

        // the folder picker lists the account's folders; Projects is not synced yet, so the list
        // offers the folder settings, where the user turns its sync on; then the mail moves there
        pickFolder(list, rows, "Welcome", "Projects");
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FolderList settings = Robolectric.buildActivity(FolderList.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        ListView folderRows = settings.getListView();
        int projects = folderRow(folderRows, "Projects");
        folderRows.performItemClick(folderRows.getAdapter().getView(projects, null, folderRows), projects,
                folderRows.getAdapter().getItemId(projects));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> keptInSync("Projects"));
        pickFolder(list, rows, "Welcome", "Projects");
        waitFor(() -> "8".equals(serverItem("Welcome").folderId));
        assertEquals("8", serverItem("Welcome").folderId);

        // the viewer of the report offers its attachment's download
        list.onItemClick(rows, null, row(rows, "Report"), rows.getAdapter().getItemId(row(rows, "Report")));
        EmailViewer viewer = Robolectric.buildActivity(EmailViewer.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> viewer.findViewById(R.id.download_icon) != null);
        assertTrue(viewer.findViewById(R.id.download_icon).isShown());
        // and reply and forward
        MenuBuilder viewerMenu = new MenuBuilder(viewer);
        viewer.onCreateOptionsMenu(viewerMenu);
        viewer.onPrepareOptionsMenu(viewerMenu);
        assertTrue(viewerMenu.findItem(R.id.mail_reply).isVisible());
        assertTrue(viewerMenu.findItem(R.id.mail_forward).isVisible());
    }

    @Test
    public void newMailTakesAnAttachmentFromTheFileBrowser() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File docs = new File(Environment.getExternalStorageDirectory(), "Documents");
        docs.mkdirs();
        Files.write(new File(docs, "notes.txt").toPath(), "Agenda".getBytes());
        addAccount();
        EmailListActivity list = inbox();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.new_mail));
        EmailEditor editor = Robolectric.buildActivity(EmailEditor.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        waitFor(() -> editor.messageUri != null);

        // attach: the chooser offers the app's file browser, which makes a folder and opens one with files
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.email_attach));
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        Intent browse = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
        browser.onMenuItemSelected(0, new RoboMenuItem(R.id.new_folder));
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.text_input)).setText("Trips");
        prompt.findViewById(R.id.ok_button).performClick();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Trips").isDirectory());
        ListView files = browser.getListView();
        open(files, "Documents");
        open(files, "notes.txt");
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, shadowOf(browser).getResultIntent());

        ((EditText) editor.findViewById(R.id.to_auto_complete)).setText("alice@example.com");
        ((EditText) editor.findViewById(R.id.email_subject)).setText("Agenda");
        editor.findViewById(R.id.send).performClick();
        waitFor(() -> server.getSent().size() >= 1);
        assertEquals("SendMail:alice@example.com:Agenda", server.getSent().get(0));
        assertTrue(sentItem("SendMail").get("body").contains("notes.txt"));
    }

    @Test
    public void newMailTakesAnAttachmentThatAnotherAppStreams() throws Exception {
        Robolectric.setupContentProvider(SharedDocuments.class, "docs.example");
        Uri doc = Uri.parse("content://docs.example/minutes.txt");
        // the other app streams the document through a pipe, as openPipeHelper does
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(doc, () -> {
            try {
                Pipe pipe = Pipe.open();
                pipe.sink().write(ByteBuffer.wrap(SharedDocuments.MINUTES));
                pipe.sink().close();
                return Channels.newInputStream(pipe.source());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        addAccount();
        EmailListActivity list = inbox();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.new_mail));
        EmailEditor editor = Robolectric.buildActivity(EmailEditor.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        waitFor(() -> editor.messageUri != null);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.email_attach));
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(doc));

        ((EditText) editor.findViewById(R.id.to_auto_complete)).setText("alice@example.com");
        ((EditText) editor.findViewById(R.id.email_subject)).setText("Minutes");
        editor.findViewById(R.id.send).performClick();
        waitFor(() -> server.getSent().size() >= 1);
        String body = sentItem("SendMail").get("body");
        assertTrue(body, body.contains("filename=\"minutes.txt\";\r\n size=" + SharedDocuments.MINUTES.length));
    }

    /** Another app's documents, as its provider names and sizes them. */
    public static class SharedDocuments extends ContentProvider {
        static final byte[] MINUTES = "Minutes of the planning meeting.".getBytes();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? uri.getLastPathSegment()
                        : OpenableColumns.SIZE.equals(projection[i]) ? Long.valueOf(MINUTES.length) : null;
            }
            c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void toSuggestsTheDevicesContactsAsTheUserTypes() throws Exception {
        addAccount();
        addContact("Peter Pan", "peter@example.com");
        addContact("Olivia Olsen", "olivia@example.com");
        EmailListActivity list = inbox();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.new_mail));
        // the editor's window shows and has focus, as on a device (Robolectric marks windows visible only when asked)
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        EmailEditor editor = Robolectric.buildActivity(EmailEditor.class, shadowOf(list).getNextStartedActivity())
                .setup().windowFocusChanged(true).get();
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        waitFor(() -> editor.messageUri != null);
        MultiAutoCompleteTextView to = editor.findViewById(R.id.to_auto_complete);
        to.requestFocus();
        InputConnection keyboard = to.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("pe", 1);
        waitFor(to::isPopupShowing);
        assertEquals(1, to.getAdapter().getCount());
        assertEquals("peter@example.com", ((Cursor) to.getAdapter().getItem(0)).getString(2));
        // picked from the keyboard's completions, which clicks the list's row
        keyboard.commitCompletion(new CompletionInfo(to.getAdapter().getItemId(0), 0, "peter@example.com"));
        assertEquals("peter@example.com,", to.getText().toString().trim());
    }

    /** Puts a contact on the device as the contacts app does: a raw contact with its name and address. */
    private void addContact(String name, String address) {
        ContentValues row = new ContentValues();
        row.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, row));
        String[][] data = {{StructuredName.CONTENT_ITEM_TYPE, name}, {Email.CONTENT_ITEM_TYPE, address}};
        for (String[] kind : data) {
            row = new ContentValues();
            row.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            row.put(ContactsContract.Data.MIMETYPE, kind[0]);
            row.put(ContactsContract.Data.DATA1, kind[1]);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
        }
    }

    /** Clicks the file browser's row of that name. */
    private static void open(ListView files, String name) {
        int row = folderRow(files, name);
        files.performItemClick(files.getAdapter().getView(row, null, files), row, files.getAdapter().getItemId(row));
    }
}
