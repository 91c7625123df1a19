/*
 * Read-only view of quiet-time preferences. Window start and end are minutes since midnight, and
 * days use Calendar day-of-week numbers.
 */
package com.pelvitec.sync.quiettime;

public interface QuietTimeSettings {
    boolean isAllQuiet();

    boolean isPushDay(int dayOfWeek);

    boolean hasWindow();

    long getWindowStart();

    long getWindowEnd();

    boolean isOvernight();

    boolean isWeekendQuiet();

}
