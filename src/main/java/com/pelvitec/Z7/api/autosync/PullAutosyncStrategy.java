/*
 * Pull-mode autosync strategy for one account that passes enable and disable on to
 * AutoSyncHandler, which owns the polling times and the alarm.
 */
package com.pelvitec.Z7.api.autosync;

import com.pelvitec.Z7.shared.AutosyncMode;
import com.pelvitec.Z7.shared.TimeInterval;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Autosync strategy for pull mode.
 *
 */
public class PullAutosyncStrategy implements IAutosyncStrategy
{
    private static final String TAG = "PullAutosyncStrategy";

    /**
     * Kept in millis only for logging; AutoSyncHandler reads the interval from the account's
     * settings instead.
     */
    private long mPollInterval;
    private int mAccountId;
    private AutoSyncHandler mAutoSyncHandler;

    public PullAutosyncStrategy(TimeInterval pollInterval, int accountId, AutoSyncHandler autoSyncHandler)
    {
        // pollInterval must not be null, since toMillis is called on it at once.
        mPollInterval = pollInterval.toMillis();
        mAccountId = accountId;
        mAutoSyncHandler = autoSyncHandler;
    }

    @Override
    public void disableAutosync(boolean hardPoll)
    {
        // The flag is only logged; cancelling works the same either way.
        Z7Logger.v(TAG, "Disable autosync -> stop pull (immediately=" + hardPoll + ")");

        mAutoSyncHandler.cancelPolling(mAccountId);
    }

    @Override
    public void enableAutosync()
    {
        Z7Logger.v(TAG, "Enable autosync -> start pull every " + mPollInterval + " ms");

        mAutoSyncHandler.startPolling(mAccountId);
    }

    @Override
    public AutosyncMode getAutosyncMode()
    {
        return AutosyncMode.PULL;
    }
}
