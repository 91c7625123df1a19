package com.pelvitec.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;

/**
 * Recurrences and time zones of the ActiveSync calendar items.
 */
public class CalendarUtilitiesTest {

    @Test
    public void recurrencesBecomeRules() {
        // weekly on Monday and Wednesday, every other week, ten times
        assertEquals("FREQ=WEEKLY;BYDAY=MO,WE;INTERVAL=2;COUNT=10",
                CalendarUtilities.formatRecurrence(1, 10, 2, 2 | 8, -1, -1, -1, null));
        // yearly on the last Sunday of March: week 5 means the last
        assertEquals("FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU",
                CalendarUtilities.formatRecurrence(6, -1, 1, 1, -1, 5, 3, null));
        assertEquals("FREQ=YEARLY;BYMONTH=7;BYMONTHDAY=4;UNTIL=20301231T000000Z",
                CalendarUtilities.formatRecurrence(5, -1, -1, -1, 4, -1, 7, "2030-12-31T00:00:00.000Z"));
        assertEquals(SyncDates.parseDate("20301231T000000Z"), SyncDates.parseDate("2030-12-31T00:00:00.000Z"));
    }

    @Test
    public void timeZoneBlockKeepsTheRules() {
        String[] ids = { "Europe/Helsinki", "America/New_York", "Asia/Kolkata", "Australia/Sydney" };
        for (int i = 0; i < ids.length; i++) {
            TimeZone tz = TimeZone.getTimeZone(ids[i]);
            TimeZone back = CalendarUtilities.parseTimeZone(CalendarUtilities.encodeTimeZone(tz));
            assertEquals(ids[i], tz.getRawOffset(), back.getRawOffset());
            assertEquals(ids[i], tz.useDaylightTime(), back.useDaylightTime());
            long jul = SyncDates.parseDate("20240715T120000Z");
            long jan = SyncDates.parseDate("20240115T120000Z");
            assertEquals(ids[i], tz.getOffset(jul), back.getOffset(jul));
            assertEquals(ids[i], tz.getOffset(jan), back.getOffset(jan));
        }
        assertTrue(CalendarUtilities.formatDate(0).equals("19700101T000000Z"));
    }
}
