/*
 * Runs repeating upgrade checks driven by an alarm. setInitialAlarmDelay builds a pending
 * broadcast for a private action, registers a receiver for it and arms the first alarm. Each time
 * the alarm fires, the check time is saved in the client's shared preferences, the alarm is
 * re-armed mInterval later, and an upgrade check is submitted to the task executor. onDestroy
 * cancels the alarm and unregisters the receiver. setInitialAlarmDelay must run before any alarm
 * can fire, because both setNextAlarm overloads reuse mUpgradeCheckIntent.
 */
package com.pelvitec.client;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvitec.Z7.common.Using;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.service.settings.ServerSettings;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Date;

/**
 * Manages the process of performing regular upgrade checks to determine if new
 * client software is available.
 * 
 */
public class UpgradeCheckManager {

    private static final String TAG = "UpgradeCheckManager";
    private static final String ACTION_UPGRADE_CHECK = "com.valrevio.Z7.client.UpgradeCheck";

    private final Context m_context;
    private int m_clientId;
    private final LegacyTaskExecutor m_scheduler;
    private final AlarmRegister mAlarmRegistry;
    private final ServerSettings mServerSettings;

    private PendingIntent mUpgradeCheckIntent;
    private BroadcastReceiver mUpgradeCheckReceiver;

    /**
     * Added directly to System.currentTimeMillis, so it is in milliseconds. It is fixed at
     * construction and used for every re-arm after the first check.
     */
    private long mInterval;

    public UpgradeCheckManager(ClientContext context, long upgradeCheckInterval) {

        m_context = context.getContext();
        m_clientId = context.getClientId();
        m_scheduler = context.getTaskExecutor();
        mAlarmRegistry = context.getAlarmRegistry();
        mServerSettings = context.getServerSettings();
        mInterval = upgradeCheckInterval;
    }

    public void setInitialAlarmDelay(long upgradeCheckDelay) {

        Z7Logger.i(TAG, "Initial upgrade check delay: " + upgradeCheckDelay);

        // Tearing down the previous alarm and receiver first means repeated calls leave only one
        // of each active.
        deregisterAlarm();

        Context ctxt = mAlarmRegistry.getContext();
        // The receiver is unregistered only when the registry supplies a context. Otherwise the
        // old reference is kept until it is replaced below.
        if (ctxt != null && mUpgradeCheckReceiver != null) {
            ctxt.unregisterReceiver(mUpgradeCheckReceiver);
            mUpgradeCheckReceiver = null;
        }

        Intent intent = new Intent(ACTION_UPGRADE_CHECK);
        mUpgradeCheckIntent = mAlarmRegistry.getBroadcast(intent);

        // register broadcast receiver for the alarm
        IntentFilter filter = new IntentFilter();
        filter.addAction(intent.getAction());

        // The callback runs performUpgradeCheck on every broadcast matching the filter, and that
        // in turn arms the next alarm.
        mUpgradeCheckReceiver = mAlarmRegistry.registerBroadcastReceiverWithFilter(filter, new Using<Intent>() {
            @Override
            public void use(Intent i) {
                performUpgradeCheck();
            }
        });

        setNextAlarm(upgradeCheckDelay);
    }

    public void onDestroy() {

        // Exceptions are caught and logged so that a failure during teardown does not propagate to
        // the caller.
        try {
            Z7Logger.d(TAG, "onDestroy()");

            deregisterAlarm();

            Context ctxt = mAlarmRegistry.getContext();
            if (ctxt != null && mUpgradeCheckReceiver != null) {
                ctxt.unregisterReceiver(mUpgradeCheckReceiver);
                mUpgradeCheckReceiver = null;
            }
        } catch (Exception e) {
            Z7Logger.e(TAG, "Exception in onDestroy()", e);
        }
    }

    /**
     * Records the check time, schedules the next check and submits an upgrade
     * check.
     */
    private void performUpgradeCheck() {
        Z7Logger.d(TAG, "performUpgradeCheck()");

        long now = System.currentTimeMillis();

        // Store the last upgrade check time in shared preferences
        Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_context, m_clientId).edit()
                .putLong("upgrade_last_check", now).commit();

        // The next alarm is measured from the same instant that was stored. With now = T and an
        // interval of 3600000, the next check is at T + 3600000.
        setNextAlarm(mInterval, now);

        // Submit the upgrade check
        m_scheduler.submitUpgradeCheck(true, false, false, mServerSettings, null);
    }

    private void deregisterAlarm() {
        if (mUpgradeCheckIntent != null) {
            mAlarmRegistry.cancelIntentWakeup(mUpgradeCheckIntent);
            // Cleared so that a later deregisterAlarm call does nothing.
            mUpgradeCheckIntent = null;
        }
    }

    private void setNextAlarm(long upgradeCheckDelay) {
        setNextAlarm(upgradeCheckDelay, System.currentTimeMillis());
    }

    private void setNextAlarm(long upgradeCheckDelay, long now) {

        Z7Logger.d(TAG, "addAlarmDelayed(" + upgradeCheckDelay + ", " + now + ")");

        // Negative delays are clamped to zero. A delay of -500 at now = 10000 schedules the alarm
        // at 10000, which means immediately.
        long upgradeCheckTime = now + (upgradeCheckDelay < 0 ? 0 : upgradeCheckDelay);

        Z7Logger.i(TAG, "Scheduling next upgrade check at " + new Date(upgradeCheckTime));

        mAlarmRegistry.registerIntentToWakeAtTime(mUpgradeCheckIntent, ACTION_UPGRADE_CHECK, upgradeCheckTime);
    }
}
