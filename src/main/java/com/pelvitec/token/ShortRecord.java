package com.pelvitec.token;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Twelve shorts. As time zone rules (the older layer's Z7TimeZone) they are: standard bias in
 * minutes (offset negated), then the switch to standard time (month 1-12, week of month 1-5 with
 * 5 the last, day of week 0 = Sunday, hour, minute), the daylight bias, and the switch to
 * daylight time in the same five fields. A daylight month of 0 means no daylight saving. A record
 * built from one short holds just that value (getValue).
 */
public class ShortRecord {

    private final short[] values = new short[12];

    public ShortRecord(short value) {
        values[0] = value;
    }

    public ShortRecord(short bias, short stdMonth, short stdWeek, short stdDayOfWeek, short stdHour,
            short stdMinute, short daylightBias, short dstMonth, short dstWeek, short dstDayOfWeek,
            short dstHour, short dstMinute) {
        short[] v = { bias, stdMonth, stdWeek, stdDayOfWeek, stdHour, stdMinute, daylightBias, dstMonth, dstWeek,
                dstDayOfWeek, dstHour, dstMinute };
        System.arraycopy(v, 0, values, 0, 12);
    }

    public short getValue() { return values[0]; }
    public short getValue1() { return values[0]; }
    public short getValue2() { return values[1]; }
    public short getValue3() { return values[2]; }
    public short getValue4() { return values[3]; }
    public short getValue5() { return values[4]; }
    public short getValue6() { return values[5]; }
    public short getValue7() { return values[6]; }
    public short getValue8() { return values[7]; }
    public short getValue9() { return values[8]; }
    public short getValue10() { return values[9]; }
    public short getValue11() { return values[10]; }
    public short getValue12() { return values[11]; }

    public short getBias() { return values[0]; }
    public short getStandardBias() { return values[0]; }
    public short getDaylightBias() { return values[6]; }
    public short getDaylightStartMonth() { return values[7]; }

    public boolean hasDaylightTime() {
        return values[7] != 0 && values[1] != 0;
    }

    private static String gmtId(int biasMinutes) {
        int offset = -biasMinutes;
        char sign = offset < 0 ? '-' : '+';
        offset = Math.abs(offset);
        return String.format("GMT%c%02d:%02d", sign, offset / 60, offset % 60);
    }

    /** The zone without daylight saving, at the standard bias. */
    public TimeZone getStandardTimeZone() {
        return new SimpleTimeZone(-values[0] * 60000, gmtId(values[0]));
    }

    /** The zone without daylight saving, at the daylight bias. */
    public TimeZone getDSTTimeZone() {
        return new SimpleTimeZone(-values[6] * 60000, gmtId(values[6]));
    }

    /** The zone with these rules (standard time only when there is no daylight saving). */
    public TimeZone getTimeZone() {
        if (!hasDaylightTime()) {
            return getStandardTimeZone();
        }
        return new SimpleTimeZone(-values[0] * 60000, gmtId(values[0]),
                values[7] - 1, week(values[8]), values[9] + 1, (values[10] * 60 + values[11]) * 60000,
                values[1] - 1, week(values[2]), values[3] + 1, (values[4] * 60 + values[5]) * 60000,
                (values[0] - values[6]) * 60000);
    }

    public TimeZone getTimeZone(Date date) {
        return getTimeZone();
    }

    private static int week(short w) {
        return w >= 5 ? -1 : w;
    }

    /** Whether the wall-clock time (month 0-11 as Calendar counts) falls in daylight time. */
    public boolean isInDST(int year, int month, int day, int dayOfWeek, int hour, int minute) {
        if (!hasDaylightTime()) {
            return false;
        }
        GregorianCalendar cal = new GregorianCalendar(getStandardTimeZone());
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return getTimeZone().inDaylightTime(cal.getTime());
    }

    /** The id of the zone in force now: the daylight or the standard one. */
    public String getCurrentTimeZoneID() {
        boolean dst = hasDaylightTime() && getTimeZone().inDaylightTime(new Date());
        return gmtId(dst ? values[6] : values[0]);
    }

    /** As an event's category (a record of one short): the category set in force at the date; one holds for all dates. */
    public Set getForDate(Date date) {
        return getDefault();
    }

    /** As an event's category: a new set holding this record's value. */
    public Set getDefault() {
        Set categories = new HashSet();
        categories.add(String.valueOf(values[0]));
        return categories;
    }

    public boolean isEqual(ShortRecord other) {
        return other != null && Arrays.equals(values, other.values);
    }

    public boolean matches(ShortRecord other) {
        return isEqual(other);
    }

    public boolean equals(Object o) {
        return o instanceof ShortRecord && isEqual((ShortRecord) o);
    }

    public int hashCode() {
        return Arrays.hashCode(values);
    }

    public String toString() {
        return Arrays.toString(values);
    }
}
