package com.pelvitec.codec;

import com.pelvitec.eas.calendar.CalendarEvent;
import com.pelvitec.eas.protocol.parser.SerializerCore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Calendar helpers of the ActiveSync calendar items: the day names of recurrence rules, UTC
 * dates, the base-64 time zone block (bias, names, and the standard and daylight switch dates
 * as week-of-month rules) and the conversion between ActiveSync recurrences (type, interval,
 * count, until, day-of-week mask 1 = Sunday ... 64 = Saturday, day, week 1-5 with 5 the last,
 * month) and RFC 5545 rules.
 */
public class CalendarUtilities {

    public static final String[] SHORT_NAMES = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final int TZ_BLOCK = 172;

    private CalendarUtilities() {
    }

    /** The UTC time as 20090201T100000Z. */
    public static String formatDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        f.setTimeZone(UTC);
        return f.format(new Date(time));
    }

    /** Midnight in the zone of the day that the time names in UTC (all-day items). */
    public static long toAllDayTime(long time, TimeZone tz) {
        GregorianCalendar utc = new GregorianCalendar(UTC);
        utc.setTimeInMillis(time);
        GregorianCalendar local = new GregorianCalendar(tz);
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return local.getTimeInMillis();
    }

    // Time zone block: LONG bias, WCHAR[32] standard name, SYSTEMTIME standard date, LONG standard
    // bias, WCHAR[32] daylight name, SYSTEMTIME daylight date, LONG daylight bias; little-endian.

    public static TimeZone parseTimeZone(String base64) {
        byte[] b = Base64.decode(base64, 0);
        if (b.length < TZ_BLOCK) {
            return TimeZone.getDefault();
        }
        int bias = readInt(b, 0);
        int stdMonth = readShort(b, 68 + 2);
        int rawOffset = -bias * 60000;
        if (stdMonth == 0) {
            return matchZone(new SimpleTimeZone(rawOffset, gmtId(rawOffset)));
        }
        int daylightBias = readInt(b, 168);
        SimpleTimeZone tz = new SimpleTimeZone(rawOffset, gmtId(rawOffset),
                readShort(b, 152 + 2) - 1, week(readShort(b, 152 + 6)), readShort(b, 152 + 4) + 1,
                timeOfDay(b, 152),
                stdMonth - 1, week(readShort(b, 68 + 6)), readShort(b, 68 + 4) + 1, timeOfDay(b, 68),
                -daylightBias * 60000);
        return matchZone(tz);
    }

    public static String encodeTimeZone(TimeZone tz) {
        byte[] b = new byte[TZ_BLOCK];
        int raw = tz.getRawOffset();
        writeInt(b, 0, -raw / 60000);
        writeName(b, 4, tz.getDisplayName(false, TimeZone.LONG, Locale.US));
        if (tz.useDaylightTime()) {
            int year = new GregorianCalendar(tz).get(Calendar.YEAR);
            long toDst = findTransition(tz, year, true);
            long toStd = findTransition(tz, year, false);
            if (toDst != -1 && toStd != -1) {
                // The switch to standard time is given in daylight wall time and the switch to
                // daylight time in standard wall time.
                writeSystemTime(b, 68, toStd, new SimpleTimeZone(raw + tz.getDSTSavings(), "dst"));
                writeName(b, 88, tz.getDisplayName(true, TimeZone.LONG, Locale.US));
                writeSystemTime(b, 152, toDst, new SimpleTimeZone(raw, "std"));
                writeInt(b, 168, -tz.getDSTSavings() / 60000);
            }
        }
        return Base64.encodeToString(b, 2);
    }

    /** The first instant of the year at which the zone enters (or leaves) daylight time, or -1. */
    private static long findTransition(TimeZone tz, int year, boolean intoDst) {
        GregorianCalendar cal = new GregorianCalendar(UTC);
        cal.clear();
        cal.set(year, 0, 1);
        long t = cal.getTimeInMillis();
        long end = t + 366L * 86400000L;
        boolean last = tz.inDaylightTime(new Date(t));
        for (; t < end; t += 3600000L) {
            boolean now = tz.inDaylightTime(new Date(t));
            if (now != last && now == intoDst) {
                long lo = t - 3600000L;
                long hi = t;
                while (hi - lo > 60000L) {
                    long mid = (lo + hi) / 2;
                    if (tz.inDaylightTime(new Date(mid)) == intoDst) {
                        hi = mid;
                    } else {
                        lo = mid;
                    }
                }
                return hi / 60000L * 60000L;
            }
            last = now;
        }
        return -1;
    }

    private static void writeSystemTime(byte[] b, int off, long instant, TimeZone wall) {
        GregorianCalendar c = new GregorianCalendar(wall);
        c.setTimeInMillis(instant);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int weekOfMonth = (day - 1) / 7 + 1;
        if (day + 7 > c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            weekOfMonth = 5;
        }
        writeShort(b, off, 0);
        writeShort(b, off + 2, c.get(Calendar.MONTH) + 1);
        writeShort(b, off + 4, c.get(Calendar.DAY_OF_WEEK) - 1);
        writeShort(b, off + 6, weekOfMonth);
        writeShort(b, off + 8, c.get(Calendar.HOUR_OF_DAY));
        writeShort(b, off + 10, c.get(Calendar.MINUTE));
    }

    private static int timeOfDay(byte[] b, int off) {
        return (readShort(b, off + 8) * 60 + readShort(b, off + 10)) * 60000;
    }

    private static int week(int w) {
        return w >= 5 ? -1 : w;
    }

    private static TimeZone matchZone(TimeZone rules) {
        String[] ids = TimeZone.getAvailableIDs(rules.getRawOffset());
        for (int i = 0; i < ids.length; i++) {
            TimeZone z = TimeZone.getTimeZone(ids[i]);
            if (z.hasSameRules(rules)) {
                return z;
            }
        }
        return rules;
    }

    private static String gmtId(int rawOffset) {
        int m = Math.abs(rawOffset) / 60000;
        return String.format(Locale.US, "GMT%c%02d:%02d", rawOffset < 0 ? '-' : '+', m / 60, m % 60);
    }

    private static int readShort(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private static int readInt(byte[] b, int off) {
        return readShort(b, off) | readShort(b, off + 2) << 16;
    }

    private static void writeShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    private static void writeInt(byte[] b, int off, int v) {
        writeShort(b, off, v);
        writeShort(b, off + 2, v >> 16);
    }

    private static void writeName(byte[] b, int off, String name) {
        for (int i = 0; name != null && i < name.length() && i < 31; i++) {
            writeShort(b, off + 2 * i, name.charAt(i));
        }
    }

    // Recurrences. A field the server did not send is -1 (or null for until).

    public static String formatRecurrence(int type, int occurrences, int interval, int dayOfWeek, int dayOfMonth,
            int weekOfMonth, int monthOfYear, String until) {
        StringBuilder rule = new StringBuilder();
        switch (type) {
            case 0:
                rule.append("FREQ=DAILY");
                break;
            case 1:
                rule.append("FREQ=WEEKLY");
                if (dayOfWeek > 0) {
                    rule.append(";BYDAY=").append(dayList(dayOfWeek, null));
                }
                break;
            case 2:
                rule.append("FREQ=MONTHLY");
                if (dayOfMonth > 0) {
                    rule.append(";BYMONTHDAY=").append(dayOfMonth);
                }
                break;
            case 3:
                rule.append("FREQ=MONTHLY");
                if (dayOfWeek > 0) {
                    rule.append(";BYDAY=").append(dayList(dayOfWeek, ordinal(weekOfMonth)));
                }
                break;
            case 5:
                rule.append(new RecurrenceRule(monthOfYear, dayOfMonth));
                break;
            case 6:
                rule.append(new RecurrenceRule(monthOfYear, firstDay(dayOfWeek), Integer.parseInt(ordinal(weekOfMonth))));
                break;
            default:
                return null;
        }
        if (interval > 1) {
            rule.append(";INTERVAL=").append(interval);
        }
        if (occurrences > 0) {
            rule.append(";COUNT=").append(occurrences);
        }
        if (until != null && until.length() > 0) {
            rule.append(";UNTIL=").append(formatDate(SyncDates.parseDate(until)));
        }
        return rule.toString();
    }

    private static String ordinal(int weekOfMonth) {
        return weekOfMonth == 5 ? "-1" : String.valueOf(Math.max(weekOfMonth, 1));
    }

    /** The 1-based index (1 = Sunday) of the first day in the mask. */
    private static int firstDay(int mask) {
        for (int i = 0; i < 7; i++) {
            if ((mask & (1 << i)) != 0) {
                return i + 1;
            }
        }
        return 1;
    }

    private static String dayList(int mask, String ordinal) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if ((mask & (1 << i)) != 0) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                if (ordinal != null) {
                    sb.append(ordinal);
                }
                sb.append(SHORT_NAMES[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Writes the rule as an ActiveSync Recurrence element; the start time fills the day, week
     * and month the rule leaves out.
     */
    public static void writeRecurrence(String rrule, long startTime, SerializerCore out) throws IOException {
        String freq = null;
        String byDay = null;
        int interval = -1;
        int count = -1;
        int byMonthDay = -1;
        int byMonth = -1;
        String until = null;
        String[] parts = rrule.split(";");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) {
                continue;
            }
            String k = parts[i].substring(0, eq).trim().toUpperCase(Locale.US);
            String v = parts[i].substring(eq + 1).trim();
            if (k.equals("FREQ")) freq = v.toUpperCase(Locale.US);
            else if (k.equals("BYDAY")) byDay = v.toUpperCase(Locale.US);
            else if (k.equals("INTERVAL")) interval = Integer.parseInt(v);
            else if (k.equals("COUNT")) count = Integer.parseInt(v);
            else if (k.equals("BYMONTHDAY")) byMonthDay = Integer.parseInt(v);
            else if (k.equals("BYMONTH")) byMonth = Integer.parseInt(v);
            else if (k.equals("UNTIL")) until = v;
        }
        if (freq == null) {
            return;
        }
        GregorianCalendar start = new GregorianCalendar(UTC);
        start.setTimeInMillis(startTime);
        int type;
        int mask = 0;
        int week = -1;
        if (byDay != null) {
            String[] days = byDay.split(",");
            for (int i = 0; i < days.length; i++) {
                String d = days[i];
                String name = d.substring(d.length() - 2);
                for (int j = 0; j < 7; j++) {
                    if (SHORT_NAMES[j].equals(name)) {
                        mask |= 1 << j;
                    }
                }
                if (d.length() > 2) {
                    int n = Integer.parseInt(d.substring(0, d.length() - 2));
                    week = n < 0 ? 5 : n;
                }
            }
        }
        if (freq.equals("DAILY")) {
            type = 0;
        } else if (freq.equals("WEEKLY")) {
            type = 1;
            if (mask == 0) {
                mask = 1 << (start.get(Calendar.DAY_OF_WEEK) - 1);
            }
        } else if (freq.equals("MONTHLY")) {
            type = week != -1 ? 3 : 2;
        } else if (freq.equals("YEARLY")) {
            type = week != -1 ? 6 : 5;
        } else {
            return;
        }
        out.start(283);
        out.data(284, String.valueOf(type));
        if (until != null) {
            out.data(285, formatDate(SyncDates.parseDate(until)));
        }
        if (count > 0) {
            out.data(286, String.valueOf(count));
        }
        if (interval > 0) {
            out.data(287, String.valueOf(interval));
        }
        if (type == 1 || type == 3 || type == 6) {
            out.data(288, String.valueOf(mask));
        }
        if (type == 2 || type == 5) {
            out.data(289, String.valueOf(byMonthDay > 0 ? byMonthDay : start.get(Calendar.DAY_OF_MONTH)));
        }
        if (type == 3 || type == 6) {
            out.data(290, String.valueOf(week));
        }
        if (type == 5 || type == 6) {
            out.data(291, String.valueOf(byMonth > 0 ? byMonth : start.get(Calendar.MONTH) + 1));
        }
        out.end();
    }

    /**
     * The message id of a meeting mail for the event: its uid when it has one, else a fresh one,
     * at the domain of the account address, with the mail's reminder flags.
     */
    public static String buildMessageId(CalendarEvent event, String accountAddress, int flags) {
        String uid = event != null && event.getUid() != null ? event.getUid() : UUID.randomUUID().toString();
        String domain = "localhost";
        if (accountAddress != null && accountAddress.indexOf('@') >= 0) {
            domain = accountAddress.substring(accountAddress.indexOf('@') + 1);
        }
        return "<" + uid + "." + flags + "@" + domain + ">";
    }
}
