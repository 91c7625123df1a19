/*
 * Answers time-of-day and day-of-week questions for QuietTimeWindow from a QuietTimeSettings,
 * reading the current clock through Calendar on every call. Times of day are minutes since
 * midnight, and toDate turns a day offset plus such a minute count into a Date. The
 * consecutive-day counters walk forward from today, day by day, through isPushDay.
 */
package com.pelvitec.sync.quiettime;

import java.util.Calendar;
import java.util.Date;

class QuietTimeCalculator {

    private final QuietTimeSettings settings;

    QuietTimeCalculator(QuietTimeSettings prefs) {
        settings = prefs;
    }

    boolean isTodayPushDay() {
        return settings.isPushDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    boolean isQuietNow() {
        return !isTodayPushDay() && settings.isWeekendQuiet();
    }

    /**
     * True when the current minute lies outside the span from window start to window end.
     * Overnight example: start 1320 (22:00), end 420 (07:00) and now 720 give isBetween(720, 420,
     * 1320), which is true. Same-day example: start 480 and end 1200 contain 720, so the result is
     * false.
     */
    boolean isInQuietWindow() {
        if (!settings.hasWindow()) {
            return false;
        }
        long from = settings.getWindowStart();
        long to = settings.getWindowEnd();

        int now = currentMinutes();
        if (settings.isOvernight())
            return isBetween(now, to, from);
        return !isBetween(now, from, to);
    }

    /**
     * The day offset is how many days in a row, starting today, are push days. For example, if
     * today and tomorrow are push days but the day after is not, the offset is 2.
     */
    Date getNextQuietStart() {
        int days = consecutivePushDays();
        if (settings.hasWindow())
            return toDate(days, settings.getWindowStart());
        return toDate(days, 0);
    }

    /**
     * Returns today's window start if that minute has not come yet, otherwise tomorrow's.
     */
    Date getNextQuietEnd() {
        return toDate(isBeforeWindowStart() ? 0 : 1, settings.getWindowStart());
    }

    /**
     * Returns the earlier of the two candidate Dates. Either candidate may be null, and the result
     * is null only when both are.
     */
    Date getNextChange() {
        Date weekendBegin = nextWeekendQuietStart();
        Date windowEnd = nextWindowEnd();

        if (weekendBegin == null)
            return windowEnd;
        if (windowEnd == null)
            return weekendBegin;
        return weekendBegin.before(windowEnd) ? weekendBegin : windowEnd;
    }

    private Date nextWeekendQuietStart() {
        return settings.isWeekendQuiet() ? toDate(consecutiveNonPushDays(), 0) : null;
    }

    private Date nextWindowEnd() {
        return !settings.hasWindow() ? null : toDate(isBeforeWindowEnd() ? 0 : 1, settings.getWindowEnd());
    }

    // Minutes elapsed since midnight
    private int currentMinutes() {
        final Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    private boolean isBetween(int value, long from, long to) {
        return from <= value && value < to;
    }

    private int consecutivePushDays() {
        return countConsecutiveDays(true);
    }

    private int consecutiveNonPushDays() {
        return countConsecutiveDays(false);
    }

    /**
     * Day numbers past Saturday (7) are passed on as 8, 9 and so on, and toIndex wraps them back
     * to Sunday, Monday and onward. The 7-day cap stops the loop when every day matches.
     */
    private int countConsecutiveDays(boolean push) {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int days = 0;
        while (settings.isPushDay(day) == push && days < 7) {
            ++days;
            ++day;
        }
        return days;
    }

    private boolean isBeforeWindowStart() {
        return currentMinutes() < settings.getWindowStart();
    }

    private boolean isBeforeWindowEnd() {
        return currentMinutes() < settings.getWindowEnd();
    }

    /**
     * Moves the date first, then sets the clock. For example, days 1 and minutes 1320 give
     * tomorrow at 22:00:00.000, and days 0 keeps today.
     */
    private Date toDate(int days, long minutes) {
        final Calendar c = Calendar.getInstance();
        if (days > 0) {
            c.add(Calendar.DATE, days);
        }
        c.set(Calendar.HOUR_OF_DAY, (int) (minutes / 60L));
        c.set(Calendar.MINUTE, (int) (minutes % 60L));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
