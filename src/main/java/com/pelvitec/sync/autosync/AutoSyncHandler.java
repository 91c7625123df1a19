/*
 * Keeps one platform alarm set to the earliest pending pull time across the queried accounts, and
 * runs the due pulls when that alarm fires. Each account stores its next trigger time in its
 * settings. rescheduleAccount, disableAccount and onAutosyncTrigger change those stored times and
 * then call refreshAlarms, which cancels the single alarm and rebuilds it from every stored time.
 * A stored value of -1 marks an account as off, and that account is skipped when the alarm time is
 * chosen. requestSync only forwards to the account.
 */
package com.pelvitec.sync.autosync;

import com.pelvitec.Z7.account2.AccountService;
import com.pelvitec.Z7.account2.ClientAccountManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.pelvitec.Z7.common.alarm.AlarmRegistrar;
import com.pelvitec.Z7.shared.AutoSyncSettings;
import com.pelvitec.Z7.shared.IsoDuration;
import com.pelvitec.Z7.shared.SyncMode;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.List;

public class AutoSyncHandler {

    private ClientAccountManager accounts;
    private AlarmRegistrar alarmScheduler;

    public AutoSyncHandler(AlarmRegistrar alarmScheduler, ClientAccountManager accounts) {
        this.accounts = accounts;
        this.alarmScheduler = alarmScheduler;
    }

    /**
     * A stored trigger time wins. With none stored, the trigger falls one pull interval after now,
     * e.g. a 15-minute interval gives now + 900000 ms, and is stored, so the alarm finds it due.
     * The pull interval must be non-null, which refreshAlarms checks first.
     */
    private SyncTrigger createTrigger(AccountService account, AutoSyncSettings pushSettings) {
        Long nextTriggerTime = account.getSettings().getNextTriggerTime();
        if (nextTriggerTime == null) {
            nextTriggerTime = System.currentTimeMillis() + pushSettings.getPullInterval().toMillis();
            account.getSettings().setNextTriggerTime(nextTriggerTime);
        }
        return new SyncTrigger(this, nextTriggerTime);
    }

    // Schedules a single alarm for the earliest pending pull trigger among all accounts
    private void refreshAlarms() {
        SyncTrigger nextTrigger = null;
        // The query filters accounts by scope and status. Only pull-mode accounts with an interval
        // take part, and createTrigger may store a fresh time for an account that had none.
        for (final AccountService account : (List<AccountService>) accounts.queryAccounts(
                "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5", new String[0])) {
            final AutoSyncSettings accountSettings = account.getSettings();
            if (accountSettings.getMode() == SyncMode.PULL && accountSettings.getPullInterval() != null) {
                SyncTrigger trigger = createTrigger(account, accountSettings);
                Z7Logger.finest("AutoSyncHandler", "");

                // Accounts set to -1 by disableAccount produce an unscheduled trigger, so they
                // never decide the alarm time.
                if (!trigger.isScheduled())
                    continue;

                // Keeps the smallest trigger time; on a tie the account seen first is kept.
                if (nextTrigger == null || trigger.isEarlierThan(nextTrigger))
                    nextTrigger = trigger;
            }
        }

        // Cancelling first means that when no account qualifies, the old alarm is removed and
        // nothing replaces it. The cancel intent and the schedule intent are built the same way.
        alarmScheduler.cancel(buildTriggerIntent());
        if (nextTrigger != null)
            alarmScheduler.schedule(buildTriggerIntent(), "com.valrevio.Z7.ACCOUNT_AUTOSYNC_TRIGGERED", nextTrigger.triggerTime);
    }

    private PendingIntent buildTriggerIntent() {
        Intent receiverIntent = new Intent("com.valrevio.Z7.ACCOUNT_AUTOSYNC_TRIGGERED");
        return alarmScheduler.toPendingIntent(receiverIntent);
    }

    /**
     * Runs when the alarm fires. For each pull-mode account whose stored time is positive and not
     * later than now, it pulls and moves the stored time one interval past now. For example, a
     * 15-minute interval seen due at 10:00:05 moves to 10:15:05. refreshAlarms then re-arms the
     * alarm for the next account that is due.
     */
    public void onAutosyncTrigger() {
        for (final AccountService account : (List<AccountService>) accounts.queryAccounts(
                "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5", new String[0])) {
            final Long nextTriggerTime = account.getSettings().getNextTriggerTime();
            final long now = System.currentTimeMillis();
            final AutoSyncSettings accountSettings = account.getSettings();
            Z7Logger.finest("AutoSyncHandler", "onAutosyncTrigger() now=" + now +
                    "; accountId=" + account.getAccountId() +
                    "; nextTrigger=" + (nextTriggerTime != null ? nextTriggerTime : "unset"));

            // Skips manual and push accounts, unset times, the -1 disabled marker and times still
            // in the future.
            if (accountSettings.getMode() != SyncMode.PULL || nextTriggerTime == null || nextTriggerTime <= 0 || nextTriggerTime > now)
                continue;

            Z7Logger.finest("AutoSyncHandler", "onAutosyncTrigger() -> trigging check content updates for accountId=" + account.getAccountId());
            account.selectAccount(0);
            IsoDuration pullInterval = accountSettings.getPullInterval();
            // An account without an interval keeps its past time, and refreshAlarms leaves it out
            // because it also requires an interval.
            if (pullInterval != null)
                account.getSettings().setNextTriggerTime(now + pullInterval.toMillis());
        }
        refreshAlarms();
    }

    public void requestSync(int accountId) {
        AccountService account = accounts.getAccount(accountId);
        if (account != null) {
            account.updateAutoSync();
        }
    }

    /**
     * Restarts a pull account's countdown at one interval from now, replacing any stored time. An
     * account in another mode, or an unknown id, only triggers the alarm rebuild.
     */
    public void rescheduleAccount(int accountId) {
        AccountService account = accounts.getAccount(accountId);
        if (account != null) {
            final AutoSyncSettings accountSettings = account.getSettings();
            if (accountSettings.getMode() == SyncMode.PULL && accountSettings.getPullInterval() != null)
                account.getSettings().setNextTriggerTime(System.currentTimeMillis() + accountSettings.getPullInterval().toMillis());
        }
        refreshAlarms();
    }

    /**
     * Stores -1 so the account's trigger counts as unscheduled, then rebuilds the alarm without
     * it. An unknown id still causes a rebuild.
     */
    public void disableAccount(int accountId) {
        AccountService account = accounts.getAccount(accountId);
        if (account != null) {
            account.getSettings().setNextTriggerTime(-1L);
        }
        refreshAlarms();
    }

}
