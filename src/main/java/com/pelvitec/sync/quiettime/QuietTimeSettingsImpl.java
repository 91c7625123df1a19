/*
 * Caches five quiet-time preferences from a ConfigStore and serves them through QuietTimeSettings.
 * reload is the only place the fields change: it reads every preference, rebuilds the DayMask from
 * the weekday bits, and notifies registered listeners when any value differs from before. The two
 * flags are stored as the negation of their checkbox values, and isWeekendQuiet negates again, so
 * it returns the weekends checkbox as read.
 */
package com.pelvitec.sync.quiettime;

import com.pelvitec.Z7.common.config.BooleanSetting;
import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.DayMask;
import com.pelvitec.Z7.common.config.IntegerSetting;
import com.pelvitec.Z7.common.config.LongSetting;
import com.pelvitec.Z7.common.config.PreferenceSetting;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;

public class QuietTimeSettingsImpl implements QuietTimeSettings {

    private boolean weekendsQuiet;
    private boolean nightsQuiet;
    private long startMinutes;
    private long stopMinutes;
    private int weekdayMask;

    private DayMask window;

    private PreferenceSetting weekendsPref = new BooleanSetting("checkbox_quiet_time_weekends");
    private PreferenceSetting nightsPref = new BooleanSetting("checkbox_quiet_time_nights");
    private PreferenceSetting startPref = new LongSetting("long_quiet_time_weekdays_push_start");
    private PreferenceSetting stopPref = new LongSetting("long_quiet_time_weekdays_push_stop");
    private PreferenceSetting weekdaysPref = new IntegerSetting("push_weekdays");

    /**
     * A raw list with no duplicate check, so a listener added twice is notified twice.
     */
    private ArrayList listeners = new ArrayList();
    private final ConfigStore store;

    public QuietTimeSettingsImpl(ConfigStore cache) {
        store = cache;
        window = new DayMask();
        // The first reload compares against default field values, so it may notify, but no
        // listener can be registered at that point.
        reload();
    }

    // Calendar day of week (starting at 1) to a 0-based index
    private int toIndex(int dayOfWeek) {
        // Calendar days 1 to 7 map to indexes 0 to 6, and larger values wrap; for example, 8 gives
        // 7 % 7 = 0.
        final int index = dayOfWeek - 1;
        if (index < 0 || index > 6)
            return index % 7;
        return index;
    }

    private void notifyListeners() {
        Z7Logger.info("PushWindowSettingsImpl", "Push during nights: " + nightsQuiet + " and weekends: " + weekendsQuiet);
        for (Object listener : listeners)
            ((QuietTimeListener) listener).onQuietTimeChanged();
    }

    public void addListener(QuietTimeListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean isAllQuiet() {
        // True only when both checkboxes read false.
        return weekendsQuiet && nightsQuiet;
    }

    @Override
    public boolean isPushDay(int dayOfWeek) {
        return window.isDayAvailable(toIndex(dayOfWeek));
    }

    @Override
    public boolean hasWindow() {
        // Needs the nights checkbox set and distinct start and stop minutes. Equal values, such as
        // both 0 by default, mean there is no window.
        return !nightsQuiet && startMinutes != stopMinutes;
    }

    @Override
    public long getWindowStart() {
        return startMinutes;
    }

    @Override
    public long getWindowEnd() {
        return stopMinutes;
    }

    @Override
    public boolean isOvernight() {
        // Start after stop, for example 1320 and 420, means the window crosses midnight.
        return startMinutes > stopMinutes;
    }

    @Override
    public boolean isWeekendQuiet() {
        return !weekendsQuiet;
    }

    public void reload() {
        boolean oldWeekendsQuiet = weekendsQuiet;
        boolean oldNightsQuiet = nightsQuiet;
        long prevStartTime = startMinutes;
        long prevStopTime = stopMinutes;
        int oldWeekdayMask = weekdayMask;
        // Each flag holds the negation of its checkbox, so when readSetting returns the false
        // default, the flag becomes true.
        weekendsQuiet = !((Boolean) store.readSetting(weekendsPref, false));
        nightsQuiet = !((Boolean) store.readSetting(nightsPref, false));
        startMinutes = (Long) store.readSetting(startPref, 0L);
        stopMinutes = (Long) store.readSetting(stopPref, 0L);
        weekdayMask = (Integer) store.readSetting(weekdaysPref, 0);
        window = new DayMask(weekdayMask);
        boolean change = oldNightsQuiet != nightsQuiet
                || prevStartTime != startMinutes
                || prevStopTime != stopMinutes
                || oldWeekdayMask != weekdayMask
                || oldWeekendsQuiet != weekendsQuiet;
        if (change)
            notifyListeners();
    }

}
