package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calendar sync turned on for the account's native account, from the account's start: the engine
 * syncs the server's Calendar collection (6) and writes its events, with their title, times and
 * place, into the device's calendar, under a calendar named as the server's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class EasCalendarSyncTest extends EasAccountSetup {
    @Test
    public void calendarSyncsFromTheAccountsStart() throws Exception {
        addAccountSyncing(com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore.AUTHORITY);
        waitFor(() -> event("Team lunch") != null);
        String[] lunch = event("Team lunch");
        assertTrue(lunch != null);
        assertEquals(String.valueOf(Instant.parse("2026-12-17T12:00:00Z").toEpochMilli()), lunch[0]);
        assertEquals(String.valueOf(Instant.parse("2026-12-17T13:00:00Z").toEpochMilli()), lunch[1]);
        assertEquals("Cafeteria", lunch[2]);
        // the server's calendar folder (6, "Calendar") is a calendar of that name on the device
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                new String[] {"displayName"}, "name=?", new String[] {"Calendar"}, null)) {
            assertTrue(c != null && c.moveToFirst());
            assertEquals("Calendar", c.getString(0));
        }
    }

    /** Start, end and place of the device calendar's event of that title, or null. */
    private String[] event(String title) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
                new String[] {"dtstart", "dtend", "eventLocation"}, "title=?", new String[] {title}, null)) {
            return c != null && c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
        }
    }
}
