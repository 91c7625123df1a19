package com.pelvitec.Z7.servicebundle.ping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.pelvitec.Z7.common.contact.PingContactsContract;
import com.pelvitec.Z7.common.contact.PingEvents;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Clients;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.provider.AddressBook;
import com.pelvitec.Z7.servicebundle.ping.modules.SourceManager;
import com.pelvitec.Z7.servicebundle.ping.modules.SourceModule;
import com.valrevio.Z7.EngineProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The contacts hub's email source, as the ping service creates it from its sources table: mail
 * that the engine stored for the app's client, from a sender in the address book who is a hub
 * contact, becomes an email event of that contact.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailPingSourceTest {

    private static long insert(ContentResolver resolver, Uri uri, Object... keyValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            cv.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(uri, cv));
    }

    @Test
    public void mailFromAHubContactBecomesAnEmailEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the engine process's client registry and email provider, not those of an earlier test
        EngineProcess.newProcess();
        Robolectric.buildContentProvider(com.valrevio.Z7.provider.Z7ContentProviderImpl.class).create();
        ContentResolver resolver = app.getContentResolver();
        // The device's address book: Ann and her address.
        AddressBook.install();
        insert(resolver, ContactsContract.Data.CONTENT_URI, "raw_contact_id", 70, "contact_id", 7, "display_name", "Ann",
                "lookup", "ann-key", "mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                "data1", "ann@example.com");

        long client = insert(resolver, Clients.clientsUri, "package_name", app.getPackageName());
        insert(resolver, Accounts.accountsUri, "account_id", 3, "client_id", client);
        long inbox = insert(resolver, Folders.foldersUri, "account_id", 3, "folder_id", 1, "special_id", 1);
        long now = System.currentTimeMillis();
        Uri mail = Emails.accountEmailsUri((int) client);
        insert(resolver, mail, "account_id", 3, "folder_id", inbox, "subject", "Lunch?",
                "_from", "Ann <ann@example.com>", "delivery_time", now - 1000, "is_unread", 0);
        insert(resolver, mail, "account_id", 3, "folder_id", inbox, "subject", "Offer",
                "_from", "shop@example.com", "delivery_time", now - 500, "is_unread", 0);
        long ann = insert(resolver, PingContactsContract.PING_CONTACTS_URI, "contact_id", 7,
                "lookup_key", "ann-key", "display_name", "Ann");

        SourceModule source = new SourceManager(null, app, new PingWakeLockOwner(app))
                .createSource(3, "com.valrevio.Z7", 0);
        source.initialize();

        String[] event = null;
        for (int i = 0; i < 50 && event == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            try (Cursor c = resolver.query(PingEvents.eventsUri,
                    new String[] { "fk_contact_id", "service_type", "message" }, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    event = new String[] { c.getString(0), c.getString(1), c.getString(2) };
                    assertEquals(1, c.getCount());
                }
            }
        }
        source.destroy();
        assertEquals(String.valueOf(ann), event[0]);
        assertEquals("email", event[1]);
        assertEquals("Lunch?", event[2]);
    }
}
