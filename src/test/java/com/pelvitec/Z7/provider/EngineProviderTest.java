package com.pelvitec.Z7.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Clients;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.pim.EmailQueries;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;

import com.valrevio.Z7.provider.Z7ContentProviderImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The email provider runs in the engine's process: the engine's stores write accounts, folders
 * and mail under their client's id (client_id on the URI), and the UI, from its own process,
 * reads them with no client_id, scoped to the client that its uid is registered as.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineProviderTest extends WithEngine {

    /** One engine process per test: its client registry and provider, not an earlier test's. */
    @Before
    public void newProcess() throws Exception {
        EngineProcess.newProcess();
        Robolectric.buildContentProvider(Z7ContentProviderImpl.class).create();
    }

    private static <T> T onUi(Application app, Callable<T> call) throws Exception {
        List<T> result = new ArrayList<T>();
        EngineProcess.onUiThread(app, () -> result.add(call.call()));
        return result.get(0);
    }

    private static List<String> column(Cursor c) {
        return column(c, 0);
    }

    private static List<String> column(Cursor c, int index) {
        List<String> values = new ArrayList<String>();
        while (c.moveToNext()) {
            values.add(c.getString(index));
        }
        c.close();
        return values;
    }

    private static long insert(ContentResolver resolver, Uri uri, Object... keyValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            cv.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        return Long.parseLong(resolver.insert(uri, cv).getLastPathSegment());
    }

    @Test
    public void engineWritesAndTheUiReadsItsOwnClientsMail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        EngineProcess.start(app);

        // The UI's first calls register the app as the engine's client 1.
        assertEquals(List.of("1"), column(resolver.query(Clients.clientsUri, new String[] { "_id" },
                "package_name=?", new String[] { app.getPackageName() }, null)));
        // and the relay settings that the UI pushes at start have reached the engine
        Uri relay = Uri.parse("content://com.valrevio.Z7.provider.email/dbprefs/0/Global/relay_address?client_id=1");
        assertEquals(List.of("127.0.0.1"), column(resolver.query(relay, new String[] { "value" }, null, null, null)));
        long other = insert(resolver, Clients.clientsUri, "package_name", "com.example.other");

        // What the engine's stores write, from the engine's process, each under its client.
        insert(resolver, Accounts.accountsUri, "account_id", 3, "client_id", 1, "name", "Work");
        insert(resolver, Accounts.accountsUri, "account_id", 4, "client_id", other, "name", "Other");
        long inbox = insert(resolver, Folders.foldersUri, "account_id", 3, "folder_id", 1,
                "special_id", 1, "name", "Inbox");
        long otherInbox = insert(resolver, Folders.foldersUri, "account_id", 4, "folder_id", 1,
                "special_id", 1, "name", "Inbox");
        insert(resolver, Emails.accountEmailsUri(1), "account_id", 3, "folder_id", inbox,
                "subject", "Hello", "delivery_time", "2026-01-02");
        insert(resolver, Emails.accountEmailsUri((int) other), "account_id", 4, "folder_id", otherInbox,
                "subject", "Not yours", "delivery_time", "2026-01-03");

        // The UI's own queries carry no client_id.
        assertEquals(List.of("Hello"), onUi(app, () -> {
            Cursor inboxOfWork = EmailQueries.queryAccountEmails(resolver::query, 3, 1, null, null);
            return column(inboxOfWork, inboxOfWork.getColumnIndexOrThrow("subject"));
        }));
        assertEquals(List.of("Hello"), onUi(app, () -> column(
                resolver.query(Emails.unifiedEmailsUri, new String[] { "subject" }, null, null, null))));
        assertEquals(List.of("Work"), onUi(app, () -> column(
                resolver.query(Accounts.accountsUri, new String[] { "name" }, null, null, null))));
        assertEquals(List.of("Inbox"), onUi(app, () -> column(
                resolver.query(Folders.foldersUri, new String[] { "name" }, null, null, null))));
    }
}
