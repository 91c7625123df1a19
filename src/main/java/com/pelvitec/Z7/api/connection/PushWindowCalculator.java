package com.pelvitec.Z7.api.connection;

import java.util.Calendar;
import java.util.Date;

/**
 * Calculates everything what can be calculated from the push window set by user, implemented by
 * {@link PushWindowSettings}
 * 
 */
class PushWindowCalculator
{
    private final PushWindowSettings settings;

    PushWindowCalculator(final PushWindowSettings pSettings)
    {
        settings = pSettings;
    }

    /**
     * @return true when is current day is weekend day
     */
    boolean isNowWeekend()
    {
        // Uses the device's default time zone. DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
        final Calendar calendar = Calendar.getInstance();
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return settings.isWeekendDay(dayOfWeek);
    }

    /**
     * Checks whether current day is weekend day and weekend pushes are off. Will not check whether
     * night pushes are off
     * 
     * @return true if pushes shall now stop
     */
    boolean isNowWeekendQuietTime()
    {
        return isNowWeekend() && settings.areWeekendsQuietTime();
    }

    /**
     * checks whether now in quiet time of day. Will not check whether weekend pushes are off
     * 
     * @return true if pushes shall now stop
     */
    boolean isNowQuietTimeOfDay()
    {
        if (!settings.areNightsQuietTime())
            return false;
        else
        {
            final long pushStart = settings.getPushStartMinutesOfDay();
            final long pushStop = settings.getPushStopMinutesOfDay();

            final int todayMinutes = getMinutesOfToday();

            // For a window that wraps midnight, such as start 1320 (22:00) and stop 360 (06:00),
            // quiet time is [360, 1320). Otherwise, such as 480 to 1080, quiet time is everything
            // outside [480, 1080).
            if (settings.pushWindowContainsMidnight())
            {
                return isBetweenTwoTimes(todayMinutes, pushStop, pushStart);
            }
            else
            {
                return !isBetweenTwoTimes(todayMinutes, pushStart, pushStop);
            }
        }
    }

    /**
     * Returns next day for push in the middle of weekend
     * 
     * @return push start time next after start from midnight
     */
    Date calculateNextWeekdayPushTime()
    {
        final int daysFromNow = getDaysToNextNonWeekendDay();

        // Without night quiet time, push resumes at midnight of the first non-weekend day.
        if (settings.areNightsQuietTime())
        {
            return getDateInDaysWromNowAtMinute(daysFromNow, settings.getPushStartMinutesOfDay());
        }
        else
        {
            return getDateInDaysWromNowAtMinute(daysFromNow, 0);
        }
    }

    /**
     * Returns next time for push in the middle of quiet time
     * 
     * @return push start time next after start from overnight
     */
    Date calculateNextDailyPushTime()
    {
        // Before today's start the result is today. Otherwise it is tomorrow, for example 23:30
        // with start 480 gives tomorrow 08:00.
        final boolean startToday = shouldPushStartToday();
        final int daysFromNow = startToday ? 0 : 1;
        return getDateInDaysWromNowAtMinute(daysFromNow, settings.getPushStartMinutesOfDay());
    }

    /**
     * @return next time when push shall be stopped. Can be in the past if weekend
     * quiet hours currently!
     */
    Date calculateNextQuietTime()
    {
        // Either candidate may be null. If both are null, the result is null.
        final Date nextWeekend = calculateNextWeekendQuietTime();
        final Date nextNight = calculateNextNightQuietTime();

        if (nextWeekend == null)
        {
            return nextNight;
        }
        else if (nextNight == null)
        {
            return nextWeekend;
        }
        else
        {
            return nextWeekend.before(nextNight) ? nextWeekend : nextNight;
        }
    }

    private Date calculateNextWeekendQuietTime()
    {
        if (!settings.areWeekendsQuietTime())
            return null;

        // If today is already a weekend day this returns 0, giving today's midnight, which is in
        // the past.
        final int daysFromNow = getDaysToNextWeekendDay();
        return getDateInDaysWromNowAtMinute(daysFromNow, 0);
    }

    private Date calculateNextNightQuietTime()
    {
        if (!settings.areNightsQuietTime())
            return null;

        // Today's stop time is used while it is still ahead, and tomorrow's after it has passed.
        final int daysFromNow = shouldPushStopToday() ? 0 : 1;
        return getDateInDaysWromNowAtMinute(daysFromNow, settings.getPushStopMinutesOfDay());
    }

    /**
     * Takes current time and makes minutes from time of day
     * 
     * @return minutes from midnight
     */
    private int getMinutesOfToday()
    {
        final Calendar cal = Calendar.getInstance();
        // Range 0..1439, for example 14:35 gives 875.
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /*
     * Interval start is inclusive, interval end is exclusive
     */
    private boolean isBetweenTwoTimes(final int timeToCheck, final long intervalStart, final long intervalEnd)
    {
        return intervalStart <= timeToCheck && timeToCheck < intervalEnd;
    }

    private int getDaysToNextNonWeekendDay()
    {
        return getNextDay(true);
    }

    private int getDaysToNextWeekendDay()
    {
        return getNextDay(false);
    }

    /**
     * Counts consecutive days from today that are of the given kind. The cap of 7 returns 7 when
     * every day matches. dayOfWeek can go past 7, and isWeekendDay wraps it back into the week.
     */
    private int getNextDay(final boolean isWeekend)
    {
        final Calendar calendar = Calendar.getInstance();

        // get current day as calendar
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int deltaToCurrent = 0;

        // skip days of the given kind, looking at most one week ahead
        while (settings.isWeekendDay(dayOfWeek++) == isWeekend && deltaToCurrent < 7)
        {
            deltaToCurrent++;
        }

        return deltaToCurrent;
    }

    private boolean shouldPushStartToday()
    {
        return getMinutesOfToday() < settings.getPushStartMinutesOfDay();
    }

    private boolean shouldPushStopToday()
    {
        return getMinutesOfToday() < settings.getPushStopMinutesOfDay();
    }

    // takes current day and sets the given time of day; the result may be in the past
    private Date getDateInDaysWromNowAtMinute(final int daysFromNow, final long minutesOfDay)
    {
        final Calendar date = Calendar.getInstance();

        // Zero or negative values keep today's date.
        if (daysFromNow > 0)
        {
            date.add(Calendar.DATE, daysFromNow);
        }

        // For example 1350 gives 22:30.
        final int hour = (int) (minutesOfDay / 60);
        final int minutes = (int) (minutesOfDay % 60);

        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, minutes);
        date.set(Calendar.SECOND, 0);// second and millisecond must be set too for precise checking
        date.set(Calendar.MILLISECOND, 0);

        return date.getTime();
    }
}
