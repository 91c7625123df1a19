package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.valrevio.Z7.EngineProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Contacts sync turned on for the account's native account activates the contacts service: the
 * server's contacts land in the device's contacts, under the account, with their names, phone
 * numbers (typed as the server gives them), e-mail addresses, company, job title and work address; a
 * contact edited on the device goes back to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class EasContactsSyncTest extends EasAccountSetup {
    @Test
    public void serverContactsReachTheDevicesContacts() throws Exception {
        addAccountSyncing(ContactsContract.AUTHORITY);
        waitFor(() -> data(Phone.CONTENT_ITEM_TYPE).size() == 2);
        assertEquals(List.of("Adams, Alice", "Brown, Bob"), data(StructuredName.CONTENT_ITEM_TYPE));
        assertEquals(List.of("+15550100/" + Phone.TYPE_MOBILE, "+15550101/" + Phone.TYPE_WORK), data(Phone.CONTENT_ITEM_TYPE));
        try (Cursor c = app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.DIRTY + "=0", new String[] {"test@example.com"}, null)) {
            assertEquals(2, c.getCount());
        }
        try (Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] {Organization.COMPANY, Organization.TITLE},
                Data.MIMETYPE + "=?", new String[] {Organization.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(List.of("Acme", "Engineer", 1), List.of(c.getString(0), c.getString(1), c.getCount()));
        }
        try (Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] {StructuredPostal.STREET,
                StructuredPostal.CITY, StructuredPostal.TYPE}, Data.MIMETYPE + "=?", new String[] {StructuredPostal.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(List.of("1 Main St", "Springfield", StructuredPostal.TYPE_WORK), List.of(c.getString(0), c.getString(1), c.getInt(2)));
        }
        // Alice's phone and e-mail changed in the device's contacts app reach the server with the next Sync.
        edit(Phone.CONTENT_ITEM_TYPE, "+15550100", "+15550199");
        edit(Email.CONTENT_ITEM_TYPE, "alice@example.com", "alice@home.example.com");
        edit(Organization.CONTENT_ITEM_TYPE, "Acme", "Acme Labs");
        // The engine takes up contact changes ten seconds after the provider tells of them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(EngineProcess.await(() -> server.getItems().values().stream().anyMatch(it -> "+15550199".equals(it.get("mobile"))
                && "alice@home.example.com".equals(it.get("email")) && "Alice".equals(it.get("first"))
                && "Acme Labs".equals(it.get("company")) && "Engineer".equals(it.get("title")) && "Springfield".equals(it.get("workCity"))), 20));
    }

    /** Saves a data row's new value as the contacts app does (no sync adapter flag: the provider marks it dirty). */
    private void edit(String mimetype, String old, String value) {
        ContentValues values = new ContentValues();
        values.put(Data.DATA1, value);
        assertEquals(1, app.getContentResolver().update(Data.CONTENT_URI, values,
                Data.MIMETYPE + "=? AND " + Data.DATA1 + "=?", new String[] {mimetype, old}));
    }

    /** The device's data rows of that kind: their data1, with the type (data2) for phones. */
    private List<String> data(String mimetype) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.DATA1, Data.DATA2},
                Data.MIMETYPE + "=?", new String[] {mimetype}, Data.DATA1)) {
            while (c != null && c.moveToNext()) {
                rows.add(c.getString(0) + (Phone.CONTENT_ITEM_TYPE.equals(mimetype) ? "/" + c.getInt(1) : ""));
            }
        }
        return rows;
    }
}
