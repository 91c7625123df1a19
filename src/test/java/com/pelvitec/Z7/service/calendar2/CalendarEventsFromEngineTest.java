package com.pelvitec.Z7.service.calendar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.sync.CalendarItem;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.token.Result;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.util.Date;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import standin.calendar.CalendarProviderStandIn;
import standin.relay.RelayStandIn;

/**
 * Calendar from the engine's start: the calendar store of an account that the wizard made at the
 * relay's connector that grants calendar writes
 * a synced event, with its reminder, into the device's calendar provider (the stand-in here),
 * under the account's default calendar, and sends the user's delete of it on.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventsFromEngineTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();

    @After
    public void releaseAccounts() {
        relay.stop();
        EngineClient.release();
    }

    @Test
    public void syncedEventIsWrittenIntoTheCalendarProviderAndItsDeleteIsSent() throws Exception {
        relay.start(0);
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProvider.authority);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        // The calendar sync adapter that the manifest declares for the app's accounts, as Android lists it.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType(CalendarProvider.authority, "com.valrevio.Z7.work", true, true)});
        ClientContext client = EngineProcess.start(app);
        Z7Account account = EngineClient.account(app, client, relay, 1, 5, "test@example.com", 257);
        ClientCalendarSyncDataStore calendar = (ClientCalendarSyncDataStore) account.getServices().getSyncStore((short) 257);

        CalendarItem event = new CalendarItem();
        event.setSubject("Planning");
        event.setLocation("Room 4");
        event.setStartTime(new Date(1800000000000L));
        event.setEndTime(new Date(1800003600000L));
        event.setReminderSet(true);
        event.setReminderMinutes(Integer.valueOf(15));
        assertEquals(Result.NONE, calendar.addItem(null, event, new ItemKey[1], new ChangeKeySerializer[1]));

        int calendarId;
        try (Cursor c = app.getContentResolver().query(Calendars.calendarsUri,
                new String[] {"_id", "_sync_account", "color"}, null, null, null)) {
            assertTrue("the account's default calendar", c.moveToFirst());
            calendarId = c.getInt(0);
            assertEquals("test@example.com", c.getString(1));
            assertEquals(0xFFCC3333, c.getInt(2));
        }
        int eventId;
        try (Cursor c = app.getContentResolver().query(Events.eventsUri,
                new String[] {"_id", "title", "eventLocation", "dtstart", "duration", "calendar_id", "hasAlarm"},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            eventId = c.getInt(0);
            assertEquals("Planning", c.getString(1));
            assertEquals("Room 4", c.getString(2));
            assertEquals(1800000000000L, c.getLong(3));
            assertEquals("PT60M", c.getString(4));
            assertEquals(calendarId, c.getInt(5));
            assertEquals(1, c.getInt(6));
        }
        try (Cursor c = app.getContentResolver().query(Reminders.remindersUri, new String[] {"minutes"},
                "event_id=?", new String[] {String.valueOf(eventId)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(15, c.getInt(0));
        }

        // The user deletes it in the calendar: the store's change pass sends the delete and
        // removes the row that the provider kept marked.
        app.getContentResolver().delete(Uri.withAppendedPath(Events.eventsUri, String.valueOf(eventId)), null, null);
        calendar.handleEventChanges();
        try (Cursor c = app.getContentResolver().query(Events.eventsUri, new String[] {"_id"}, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
