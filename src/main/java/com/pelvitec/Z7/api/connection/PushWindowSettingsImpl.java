/*
 * Caches the push-window settings read from Configuration and tells listeners when a refresh
 * changes any of them. refreshValues, run by the constructor and by later callers, reads the two
 * quiet-time flags, the push start and stop minutes and the weekday bit value. It turns each flag
 * into its push-allowed opposite and compares the result with the previous values. All other
 * queries answer from these cached fields.
 */
package com.pelvitec.Z7.api.connection;

import com.pelvitec.Z7.common.settings.BooleanConfigurationKey;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.ConfigurationKey;
import com.pelvitec.Z7.common.settings.IntegerConfigurationKey;
import com.pelvitec.Z7.common.settings.LongConfigurationKey;
import com.pelvitec.Z7.common.settings.WeekdaysPattern;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;

public class PushWindowSettingsImpl implements PushWindowSettings
{
    private static final String TAG = "PushWindowSettingsImpl";

    private final Configuration m_configuration;
    private boolean pushDuringNights;
    private boolean pushDuringWeekends;
    /**
     * Minutes after midnight, as PushWindowCalculator compares them with hour * 60 + minute, e.g.
     * 480 is 08:00.
     */
    private long pushStartMinutes;
    private long pushStopMinutes;
    private int pushWeekdays;
    private WeekdaysPattern mWeekdayPattern;

    private ConfigurationKey<Boolean> QUIET_TIME_WEEKENDS = new BooleanConfigurationKey("checkbox_quiet_time_weekends");
    private ConfigurationKey<Boolean> QUIET_TIME_NIGHTS = new BooleanConfigurationKey("checkbox_quiet_time_nights");
    private ConfigurationKey<Long> PUSH_START_MINUTES = new LongConfigurationKey("long_quiet_time_weekdays_push_start");
    private ConfigurationKey<Long> PUSH_STOP_MINUTES = new LongConfigurationKey("long_quiet_time_weekdays_push_stop");
    private ConfigurationKey<Integer> PUSH_WEEKDAYS = new IntegerConfigurationKey("push_weekdays");

    /**
     * Held in registration order; duplicates are kept and nothing removes them here.
     */
    private ArrayList<PushWindowChangedListener> listeners =  new ArrayList<PushWindowChangedListener>();

    public PushWindowSettingsImpl(final Configuration configuration)
    {
        m_configuration = configuration;
        mWeekdayPattern = new WeekdaysPattern();

        // The fields still hold their defaults (false and 0), so this first refresh may log a
        // change, but no listener can be registered yet.
        refreshValues();
    }

    private void notifyPushWindowHasChanged()
    {
        Z7Logger.i(TAG, "Push during nights: " + pushDuringNights + " and weekends: " + pushDuringWeekends);

        for (PushWindowChangedListener l : listeners)
            l.onPushWindowChanged();
    }

    /**
     * Maps Calendar's DAY_OF_WEEK (SUNDAY = 1 to SATURDAY = 7) to 0..6 for WeekdaysPattern. Values
     * above 7 wrap, which matters because PushWindowCalculator's day scan keeps counting past 7: 8
     * gives 7 % 7 = 0, which is Sunday again.
     */
    private int toProperDayValue(int calendarDayValue)
    {
        int day = calendarDayValue - 1;
        if (day < 0 || day > 6)
            day = day % 7;
        return day;
    }

    @Override
    public void addPushWindowChangedListener(PushWindowChangedListener l)
    {
        listeners.add(l);
    }

    @Override
    public boolean areNightsQuietTime()
    {
        // Equal start and stop, such as both at their default 0, would leave no push window, so
        // night quiet time then counts as off.
        return !pushDuringNights && pushStartMinutes != pushStopMinutes;
    }

    @Override
    public boolean areWeekendsQuietTime()
    {
        return !pushDuringWeekends;
    }

    @Override
    public long getPushStartMinutesOfDay()
    {
        return pushStartMinutes;
    }

    @Override
    public long getPushStopMinutesOfDay()
    {
        return pushStopMinutes;
    }

    @Override
    public boolean isAlwaysOn()
    {
        // Always on needs both flags; if either quiet time is set, PushWindow checks the clock.
        return pushDuringWeekends && pushDuringNights;
    }

    @Override
    public boolean isWeekendDay(final int dayOfWeek)
    {
        return mWeekdayPattern.isDaySet(toProperDayValue(dayOfWeek));
    }

    @Override
    public boolean pushWindowContainsMidnight()
    {
        // A start after the stop means the window wraps midnight, e.g. start 1320 (22:00) and stop
        // 360 (06:00).
        return pushStartMinutes > pushStopMinutes;
    }

    @Override
    public void refreshValues()
    {
        // The previous values are taken before reading, so the check below can see whether
        // anything changed.
        boolean oldPushDuringWeekends = pushDuringWeekends;
        boolean oldPushDuringNights = pushDuringNights;
        long oldPushStartMinutes = pushStartMinutes;
        long oldPushStopMinutes = pushStopMinutes;
        int oldPushWeekdays = pushWeekdays;

        // The configuration stores quiet time flags, so they are inverted here
        this.pushDuringWeekends = !m_configuration.getValue(QUIET_TIME_WEEKENDS, false);
        this.pushDuringNights = !m_configuration.getValue(QUIET_TIME_NIGHTS, false);
        this.pushStartMinutes = m_configuration.getValue(PUSH_START_MINUTES, 0L);
        this.pushStopMinutes = m_configuration.getValue(PUSH_STOP_MINUTES, 0L);
        this.pushWeekdays = m_configuration.getValue(PUSH_WEEKDAYS, 0);

        // The pattern is rebuilt from the bit value, so a change to it is caught by comparing
        // pushWeekdays.
        mWeekdayPattern = new WeekdaysPattern(pushWeekdays);

        // All five stored values are compared, so listeners are called only on a real change and
        // at most once per refresh.
        boolean somethingChangedFlag = oldPushDuringNights != pushDuringNights
                || oldPushStartMinutes != pushStartMinutes
                || oldPushStopMinutes != pushStopMinutes
                || oldPushWeekdays != pushWeekdays
                || oldPushDuringWeekends != pushDuringWeekends;

        if (somethingChangedFlag)
            notifyPushWindowHasChanged();
    }
}
