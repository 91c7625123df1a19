/*
 * Keeps one alarm set for the earliest upcoming quiet-time change across the queried accounts.
 * updateQuietTimes refreshes each account's quiet time and then reschedules. reschedule cancels
 * the single stored PendingIntent and arms it again for the result of findNextQuietTime. The
 * constructor runs one update, so an alarm is set as soon as the object exists.
 */
package com.pelvitec.Z7.account2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.common.alarm.AlarmRegistrar;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Date;
import java.util.List;

public class QuietTimeHandler {

    private final AlarmRegistrar alarmManager;
    private final ClientAccountManager store;
    /**
     * Created once and reused, so cancelPending removes exactly the alarm that scheduleAlarm set.
     */
    private PendingIntent quietTimeIntent;

    public QuietTimeHandler(AlarmRegistrar manager,
        ClientAccountManager enumerator, Context context) {
        alarmManager = manager;
        store = enumerator;

        quietTimeIntent = manager.toPendingIntent(new Intent(
            "com.valrevio.Z7.QuietTimeChanged"));

        updateQuietTimes();
    }

    private void scheduleAlarm(PendingIntent intent, Date expiration) {
        // When no account has an upcoming change, null arrives here, and the earlier cancel leaves
        // no alarm set.
        if (expiration == null) {
            Z7Logger.warning("QuietTimeHandler",
                "Quiet time was not set when scheduling alarm");
            return;
        }
        Date ctime = new Date();
        if (expiration.before(ctime)) {
            Z7Logger.warning("QuietTimeHandler",
                "Trying to schedule quiet time is in the past.");
            return;
        }

        Z7Logger.info("QuietTimeHandler", "Scheduling next update to quiet times at " + expiration);
        alarmManager.schedule(intent, "com.valrevio.Z7.QuietTimeChanged",
            expiration.getTime());
    }

    public void updateQuietTimes() {
        // Uses the same account query as findNextQuietTime, so the accounts refreshed here are the
        // ones searched for the next change.
        List<AccountService> accounts = (List<AccountService>) store
            .queryAccounts(
                "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5",
                new String[0]);

        for (AccountService account : accounts) {
            account.refreshQuietTime();
        }
        reschedule();
    }

    protected void cancelPending() {
        alarmManager.cancel(quietTimeIntent);
    }

    protected void reschedule() {
        cancelPending();

        Date nextUpdate = findNextQuietTime();
        scheduleAlarm(quietTimeIntent, nextUpdate);
    }

    public Date findNextQuietTime() {
        Date result = null;
        Date ctime = new Date();
        List<AccountService> accounts = (List<AccountService>) store
            .queryAccounts(
                "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5",
                new String[0]);

        for (AccountService account : accounts) {
            Date expiration = account.getNextQuietTimeChange();

            // Past and missing times are skipped, and of the rest the earliest wins. Example: with
            // changes at 07:30 and 08:00 tomorrow and one an hour ago, the result is 07:30.
            if ((expiration != null) && (!expiration.before(ctime))) {
                if (result == null) {
                    result = expiration;
                } else {
                    if (expiration.before(result)) {
                        result = expiration;
                    }
                }
            }
        }

        return result;
    }

}
