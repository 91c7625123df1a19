package com.pelvitec.Z7.api.connection;

import java.util.Date;

public class PushWindow
{
    private final PushWindowSettings settings;
    private PushWindowCalculator push;

    public PushWindow(final PushWindowSettings settings)
    {
        this.settings = settings;
        push = new PushWindowCalculator(settings);
    }

    /**
     * Checks whether the push connection should be active.
     * 
     * @return <code>true</code> if push should be active, <code>false</code> if should not be
     */
    public boolean shouldPushBeActive()
    {
        // Always-on overrides both quiet settings, and weekend quiet time is checked before the
        // daily quiet time.
        if (settings.isAlwaysOn())
            return true;
        if (push.isNowWeekendQuietTime())
            return false;
        else
            return !push.isNowQuietTimeOfDay();
    }

    /**
     * In the quiet time returns when the push window will start.<br/>
     * Outside the quiet time, or if the push is always on, returns null
     * 
     * @return the time when push will be switched on, or null
     */
    public Date getNextPushTime()
    {
        if (settings.isAlwaysOn())
        {
            return null;
        }
        else if (push.isNowWeekendQuietTime())
        {
            // Weekend quiet time wins over the daily window, so push resumes on the first
            // non-weekend day.
            return push.calculateNextWeekdayPushTime();
        }
        else if (!push.isNowQuietTimeOfDay())
        {
            return null;
        }
        else
        {
            return push.calculateNextDailyPushTime();
        }
    }

    /**
     * This returns a date only while push is active. When push is already off or always on, it
     * returns null.
     */
    public Date getNextQuietTime()
    {
        if (settings.isAlwaysOn())
        {
            return null;
        }
        else if (push.isNowWeekendQuietTime())
        {
            return null;
        }
        else if (push.isNowQuietTimeOfDay())
        {
            return null;
        }
        else
        {
            return push.calculateNextQuietTime();
        }
    }

    /**
     * Finds the closest time in the future when push state will be switched.<br/>
     * If push is active this returns the next quiet time, otherwise the next push time.
     * 
     * @return when push will be turned from off to on, or from on to off, or null if no such
     * change is expected
     */
    public Date getNextPushTimeChange()
    {
        // The result can still be null when push is active but neither weekend nor night quiet
        // time is in effect.
        if (shouldPushBeActive())
            return getNextQuietTime();
        else
            return getNextPushTime();
    }
}
