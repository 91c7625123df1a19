package com.pelvitec.codec;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Dates and text of the ActiveSync calendar items.
 */
public class SyncDates {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private SyncDates() {
    }

    /**
     * Milliseconds of a UTC time as the server writes it: compact (20090201T100000Z) or
     * extended (2009-02-01T10:00:00.000Z). Text that is neither throws IllegalArgumentException.
     */
    public static long parseDate(String date) {
        String s = date.trim().replace("-", "").replace(":", "");
        int dot = s.indexOf('.');
        int millis = 0;
        if (dot >= 0) {
            int end = s.indexOf('Z', dot);
            String frac = s.substring(dot + 1, end < 0 ? s.length() : end);
            if (frac.length() > 0) {
                millis = Integer.parseInt((frac + "00").substring(0, 3));
            }
            s = s.substring(0, dot) + (end < 0 ? "" : "Z");
        }
        if (s.length() < 15 || s.charAt(8) != 'T') {
            throw new IllegalArgumentException("Bad date: " + date);
        }
        GregorianCalendar cal = new GregorianCalendar(UTC);
        cal.clear();
        cal.set(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)) - 1,
                Integer.parseInt(s.substring(6, 8)), Integer.parseInt(s.substring(9, 11)),
                Integer.parseInt(s.substring(11, 13)), Integer.parseInt(s.substring(13, 15)));
        cal.set(Calendar.MILLISECOND, millis);
        return cal.getTimeInMillis();
    }

    /** Text for the 2.5 protocol: every line ends with CRLF. */
    public static String encodeLegacy(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\r\n", "\n").replace("\n", "\r\n");
    }
}
