/*
 * Keeps one alarm set for the earliest upcoming quiet-time change across the email accounts.
 * Construction builds the broadcast PendingIntent and at once refreshes every account's quiet
 * time. registerAlarms then cancels that intent's wake-up and reschedules it, and because the same
 * PendingIntent is reused, a new schedule replaces the old one.
 */
package com.pelvitec.Z7.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Date;
import java.util.List;

public class QuietTimeHandler {
    private static final String TAG = "QuietTimeHandler";
    
    private final AlarmRegister mAlarmRegistry;
    private final ClientAccountManager m_accountManager;
    private PendingIntent mQuietTimeChangedIntent;
    
    public QuietTimeHandler(AlarmRegister alarmRegistry, ClientAccountManager accountManager,
            Context context) {
        mAlarmRegistry = alarmRegistry;
        m_accountManager = accountManager;
        mQuietTimeChangedIntent =
            mAlarmRegistry.getBroadcast(new Intent("com.valrevio.Z7.QuietTimeChanged"));       
        // Runs during construction, so the account manager must already be able to query accounts.
        updateQuietTimesAndUpdateNextAlarm();
    }
    
    private void addQuietTimeAlarmAtTime(PendingIntent pintent, Date when) {
        if (when == null) {
            Z7Logger.w(TAG, "Quiet time was not set when scheduling alarm");
        } else {
            // A null or past time logs a warning and leaves no alarm, since registerAlarms has
            // already cancelled the old one.
            if (when.before(new Date())) {
                // drop alarm, it's in the past
                Z7Logger.w(TAG, "Trying to schedule quiet time is in the past.");
            } else {
                Z7Logger.i(TAG, "Scheduling next update to quiet times at " + when);
                mAlarmRegistry.registerIntentToWakeAtTime(pintent, "com.valrevio.Z7.QuietTimeChanged",
                        when.getTime());
            }
        }
    }
    
    protected void deregisterAlarms() {
        mAlarmRegistry.cancelIntentWakeup(mQuietTimeChangedIntent);
    }
  
    public Date getNextQuietTimeChangeTime() {
        Date earliestChangeDate = null;

        Date now = new Date();
        List<ClientAccount> accounts = m_accountManager.getAccounts(ClientAccountManager.EMAIL_ACCOUNTS_WHERE);
        for (ClientAccount clAccount : accounts) {
            Date thisNextQuiet = clAccount.getNextQuietTimeChange();
            // Times before now are skipped and a time equal to now is kept; example: at 10:00 with
            // changes at 09:00, 12:00 and 11:00, the result is 11:00. Null when no account has a
            // future change.
            if ((thisNextQuiet != null) && (!thisNextQuiet.before(now))) {
                if (earliestChangeDate != null) {
                    if (thisNextQuiet.before(earliestChangeDate)) {
                        earliestChangeDate = thisNextQuiet;
                    }
                } else {
                    earliestChangeDate = thisNextQuiet;                 
                }
            }
        }
        return earliestChangeDate;
    }

    protected void registerAlarms() {
        // Cancelling first keeps a stale alarm from firing when no new time is found.
        deregisterAlarms();

        Date nextQuietTimeChange = getNextQuietTimeChangeTime();
        addQuietTimeAlarmAtTime(mQuietTimeChangedIntent, nextQuietTimeChange);
    }
    
    public void updateQuietTimesAndUpdateNextAlarm() {
        List<ClientAccount> accounts = m_accountManager.getAccounts(ClientAccountManager.EMAIL_ACCOUNTS_WHERE);
        for (ClientAccount clAccount : accounts) {
            // Each account refreshes its quiet time before the earliest change is read.
            clAccount.updateQuietTime();
        }
        registerAlarms();
    }
}
