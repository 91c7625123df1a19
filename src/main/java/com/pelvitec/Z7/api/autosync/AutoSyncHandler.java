/*
 * Schedules one shared wake-up alarm for pull-mode autosync across client accounts. Each account's
 * autosync settings hold a next trigger time: null means not yet scheduled, -1 means cancelled,
 * and any other value is a time in millis. startPolling and cancelPolling set that value for one
 * account, and onAutosyncTrigger runs content checks for each pull account whose time has passed
 * and moves its time forward. Each of these three ends with rescheduleNextPoll, which scans the
 * accounts, cancels the previous alarm and registers one for the earliest enabled time.
 */
package com.pelvitec.Z7.api.autosync;

import android.app.PendingIntent;
import android.content.Intent;

import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.shared.AutosyncMode;
import com.pelvitec.Z7.shared.IAutosyncSettings;
import com.pelvitec.Z7.shared.TimeInterval;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Class which handles autosync functionality.
 *
 */
public class AutoSyncHandler
{
    private ClientAccountManager mAccountManager;
    private AlarmRegister mAlarmRegister;

    public AutoSyncHandler(AlarmRegister alarmRegister, ClientAccountManager accountManager)
    {
        mAccountManager = accountManager;
        mAlarmRegister = alarmRegister;
    }

    /**
     * Storing -1 takes the account out of the alarm, because getNextAccountTrigger only fills a
     * null time and isEnabled treats -1 as off; an unknown id still reschedules the other
     * accounts.
     */
    public void cancelPolling(int accountId)
    {
        ClientAccount account = mAccountManager.getAccount(accountId);
        if (account != null)
        {
            account.getAutoSyncSettings().setNextTriggerTime((long) -1);
        }

        rescheduleNextPoll();
    }

    /**
     * Unlike the other entry points, this one does not call rescheduleNextPoll itself; an unknown
     * id is ignored.
     */
    public void onAutosyncSettingsChanged(int accountId)
    {
        ClientAccount clientAccount = mAccountManager.getAccount(accountId);
        if (clientAccount != null)
        {
            clientAccount.updateAutoSync();
        }
    }

    public void onAutosyncTrigger()
    {
        // Iterate over the accounts in the relevant scopes, excluding status 5
        for (ClientAccount account : mAccountManager.getAccounts("(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5"))
        {
            // A time is due only when it is positive and not after now, so an unset (null) or
            // cancelled (-1) time never fires here.
            Long triggerTime = account.getAutoSyncSettings().getNextTriggerTime();
            long nowTime = System.currentTimeMillis();

            IAutosyncSettings autosyncSettings = account.getAutoSyncSettings();

            Z7Logger.v("AutoSyncHandler", "onAutosyncTrigger() now=" + nowTime + "; accountId=" + account.getId() + "; nextTrigger=" + (triggerTime != null ? triggerTime : "unset"));

            if (autosyncSettings.getAutosyncMode() == AutosyncMode.PULL &&
                triggerTime != null && triggerTime > 0 && triggerTime <= nowTime)
            {
                Z7Logger.v("AutoSyncHandler", "onAutosyncTrigger() -> trigging check content updates for accountId=" + account.getId());

                account.checkContentUpdates(0);

                TimeInterval pollInterval = autosyncSettings.getPollInterval();

                if (pollInterval != null)
                {
                    // The next time counts from now rather than from the old trigger, so lateness
                    // is not carried forward: trigger 1000, now 1500 and interval 60000 give
                    // 61500. Without an interval the past time stays stored, but
                    // rescheduleNextPoll skips such accounts.
                    account.getAutoSyncSettings().setNextTriggerTime(nowTime + pollInterval.toMillis());
                }
            }
        }

        // Runs after every due account has its new time, so the alarm is set for the earliest of
        // the updated values.
        rescheduleNextPoll();
    }

    /**
     * The time is set only for a pull account with a poll interval, e.g. a 15-minute interval
     * gives now + 900000. Otherwise the stored value is left as it is, and the alarm is rebuilt
     * either way.
     */
    public void startPolling(int accountId)
    {
        ClientAccount clientAccount = mAccountManager.getAccount(accountId);
        if (clientAccount != null)
        {
            IAutosyncSettings autosyncSettings = clientAccount.getAutoSyncSettings();
            if (autosyncSettings.getAutosyncMode() == AutosyncMode.PULL &&
                autosyncSettings.getPollInterval() != null)
            {
                clientAccount.getAutoSyncSettings().setNextTriggerTime(System.currentTimeMillis() + autosyncSettings.getPollInterval().toMillis());
            }
        }

        rescheduleNextPoll();
    }

    /**
     * isBefore compares raw millis, so -1 would always win; callers must drop disabled triggers
     * with isEnabled first, as rescheduleNextPoll does.
     */
    private class ScheduledAccountAutosyncTrigger
    {
        long mNextTriggerTime = -1; // -1 means disabled, otherwise the time in millis

        public ScheduledAccountAutosyncTrigger(long triggerTime)
        {
            mNextTriggerTime = triggerTime;
        }

        public boolean isBefore(ScheduledAccountAutosyncTrigger trigger)
        {
            return mNextTriggerTime < trigger.mNextTriggerTime;
        }

        public boolean isEnabled()
        {
            // Only exactly -1 counts as disabled.
            return mNextTriggerTime != -1;
        }
    }

    /**
     * The caller must have checked that the poll interval is non-null. An unset time is computed
     * from the current time and stored back, so the alarm finds it due.
     */
    private ScheduledAccountAutosyncTrigger getNextAccountTrigger(ClientAccount account, IAutosyncSettings autoSyncSettings)
    {
        Long triggerTime = account.getAutoSyncSettings().getNextTriggerTime();

        if (triggerTime == null)
        {
            // No trigger stored yet, so schedule one poll interval from now.
            triggerTime = System.currentTimeMillis() + autoSyncSettings.getPollInterval().toMillis();
            // Writing the value back keeps later scans and onAutosyncTrigger on the same time
            // instead of moving it on each reschedule.
            account.getAutoSyncSettings().setNextTriggerTime(triggerTime);
        }

        return new ScheduledAccountAutosyncTrigger(triggerTime);
    }

    /**
     * Only pull accounts with a poll interval take part, and this scan may store a first time for
     * accounts that have none. The old alarm is always cancelled, so no alarm remains when no
     * account has an enabled trigger.
     */
    private void rescheduleNextPoll()
    {
        ScheduledAccountAutosyncTrigger nextEarliestAccountTrigger = null;

        // Iterate over the accounts in the relevant scopes, excluding status 5
        for (ClientAccount account : mAccountManager.getAccounts("(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5"))
        {
            IAutosyncSettings autoSyncSettings = account.getAutoSyncSettings();

            if (autoSyncSettings.getAutosyncMode() == AutosyncMode.PULL &&
                autoSyncSettings.getPollInterval() != null)
            {
                ScheduledAccountAutosyncTrigger nextAccountTrigger = getNextAccountTrigger(account, autoSyncSettings);

                Z7Logger.v("AutoSyncHandler", "");

                // Keep the earliest enabled trigger
                if (nextAccountTrigger.isEnabled() && (nextEarliestAccountTrigger == null || nextAccountTrigger.isBefore(nextEarliestAccountTrigger)))
                {
                    nextEarliestAccountTrigger = nextAccountTrigger;
                }
            }
        }

        // Cancel existing alarms
        mAlarmRegister.cancelIntentWakeup(createAutosyncTriggerIntent());

        // Set new alarm
        if (nextEarliestAccountTrigger != null)
        {
            mAlarmRegister.registerIntentToWakeAtTime(createAutosyncTriggerIntent(), "com.valrevio.Z7.ACCOUNT_AUTOSYNC_TRIGGERED", nextEarliestAccountTrigger.mNextTriggerTime);
        }
    }

    /**
     * Cancel and register both build the intent from the same action string, so they refer to the
     * same broadcast.
     */
    private PendingIntent createAutosyncTriggerIntent()
    {
        Intent triggerIntent = new Intent("com.valrevio.Z7.ACCOUNT_AUTOSYNC_TRIGGERED");
        return mAlarmRegister.getBroadcast(triggerIntent);
    }
}
