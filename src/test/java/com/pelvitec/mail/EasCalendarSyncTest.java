package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.eas.EasStandInServer;

/**
 * Calendar sync turned on for the account's native account, from the account's start: the engine
 * syncs the server's Calendar collection (6) and writes its events, with their title, times and
 * place, into the device's calendar, under a calendar named as the server's folder; an event made
 * on the device goes to the server, and one new on the server comes by push.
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
        long calendarId;
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                new String[] {"displayName", "_id"}, "name=?", new String[] {"Calendar"}, null)) {
            assertTrue(c != null && c.moveToFirst());
            assertEquals("Calendar", c.getString(0));
            calendarId = c.getLong(1);
        }

        // An event that a calendar app adds to the account's calendar reaches the server's Calendar.
        ContentValues dentist = new ContentValues();
        dentist.put("calendar_id", calendarId);
        dentist.put("title", "Dentist");
        dentist.put("dtstart", Instant.parse("2026-12-21T08:00:00Z").toEpochMilli());
        dentist.put("dtend", Instant.parse("2026-12-21T09:00:00Z").toEpochMilli());
        dentist.put("eventTimezone", "UTC");
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), dentist);
        // The engine takes up calendar changes ten seconds after the provider tells of them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> serverEvent("Dentist") != null);
        assertEquals("6", serverEvent("Dentist").folderId);
        assertEquals("20261221T080000Z", serverEvent("Dentist").get("start"));

        // An event new on the server arrives by push: the calendar folder has joined the running Ping.
        waitFor(() -> {
            List<String> commands = server.getCommands();
            return "Ping".equals(commands.get(commands.size() - 1));
        });
        synchronized (server) {
            EasStandInServer.Item review = server.deliver("6", "alice@example.com", "Review", "");
            review.fields.put("start", "2026-12-22T10:00:00.000Z");
            review.fields.put("end", "2026-12-22T11:00:00.000Z");
        }
        waitFor(() -> event("Review") != null);
        assertEquals(String.valueOf(Instant.parse("2026-12-22T10:00:00Z").toEpochMilli()), event("Review")[0]);
    }

    private EasStandInServer.Item serverEvent(String subject) {
        for (EasStandInServer.Item it : server.getItems().values()) {
            if (subject.equals(it.get("subject"))) {
                return it;
            }
        }
        return null;
    }

    /** Start, end and place of the device calendar's event of that title, or null. */
    private String[] event(String title) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
                new String[] {"dtstart", "dtend", "eventLocation"}, "title=?", new String[] {title}, null)) {
            return c != null && c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
        }
    }
}
