package com.pelvitec.Z7.servicebundle.ping;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Looper;

import com.pelvitec.Z7.common.contact.PingContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The contacts hub's provider, as the manifest declares it, used through its authority.
 */
@RunWith(RobolectricTestRunner.class)
public class PingContentProviderTest {

    @Test
    public void aSingleInsertRefreshesACursorOnTheHubContacts() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor contacts = resolver.query(PingContactsContract.PING_CONTACTS_URI, null, null, null, null);
        final boolean[] changed = { false };
        contacts.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        ContentValues bob = new ContentValues();
        bob.put("lookup_key", "bob-key");
        bob.put("display_name", "Bob");
        resolver.insert(PingContactsContract.PING_CONTACTS_URI, bob);
        shadowOf(Looper.getMainLooper()).idle();
        contacts.close();
        assertTrue(changed[0]);
    }
}
