/*
 * Runs periodic upgrade checks through the AlarmRegistrar. start tears down any earlier alarm and
 * receiver, registers a receiver for the upgrade-check action and schedules the first alarm. Each
 * firing reaches performUpgradeCheck through UpgradeCheckCallback. It records the check time in
 * the client preferences, schedules the next alarm one interval later and submits the check to the
 * task executor. The PendingIntent and receiver fields carry state between calls.
 */
package com.pelvitec.contact;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvitec.Z7.common.alarm.AlarmRegistrar;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.settings.ServerConfig;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Date;

public class UpgradeCheckManager {
    private final AlarmRegistrar alarmRegistrar;
    private final Context context;
    private PendingIntent upgradeAlarm;
    private BroadcastReceiver upgradeReceiver;
    /**
     * Gap between checks; every check after the first is scheduled this far after the previous
     * one.
     */
    private long checkIntervalMs;
    private final LegacyTaskExecutor taskExecutor;
    private final ServerConfig serverConfig;
    private int serviceId;

    public UpgradeCheckManager(ClientContext clientContext, long intervalMs) {
        context = clientContext.getContext();
        serviceId = clientContext.getClientId();
        taskExecutor = clientContext.getTaskExecutor();
        alarmRegistrar = clientContext.getAlarmRegistrar();
        serverConfig = clientContext.getServerConfig();
        checkIntervalMs = intervalMs;
    }

    public void start(long initialDelayMs) {
        Z7Logger.info("UpgradeCheckManager", "Initial upgrade check delay: " + initialDelayMs);
        // Cancelling and unregistering first means a repeated start leaves one alarm and one
        // receiver, not duplicates.
        cancelAlarm();
        if (upgradeReceiver != null) {
            context.unregisterReceiver(upgradeReceiver);
            upgradeReceiver = null;
        }
        Intent intent = new Intent("com.valrevio.Z7.client.UpgradeCheck");
        upgradeAlarm = alarmRegistrar.toPendingIntent(intent);
        IntentFilter filter = new IntentFilter();
        filter.addAction(intent.getAction());
        // The returned receiver is kept so the next start can unregister it.
        upgradeReceiver = alarmRegistrar.register(filter, new UpgradeCheckCallback(this));
        scheduleFirstCheck(initialDelayMs);
    }

    final void performUpgradeCheck() {
        Z7Logger.fine("UpgradeCheckManager", "performUpgradeCheck()");
        long now = System.currentTimeMillis();
        // Stores the check time under "upgrade_last_check" in the preferences for this client id;
        // commit writes it synchronously.
        PreferencesFactory.getClientPreferences(context, serviceId).edit().putLong("upgrade_last_check", now).commit();
        // The next alarm is set before the check is submitted, so the schedule continues whatever
        // the check does.
        scheduleAlarm(checkIntervalMs, now);
        taskExecutor.submitUpgradeCheck(true, false, false, serverConfig, null);
    }

    private void cancelAlarm() {
        if (upgradeAlarm != null) {
            alarmRegistrar.cancel(upgradeAlarm);
            upgradeAlarm = null;
        }
    }

    private void scheduleFirstCheck(long delay) {
        scheduleAlarm(delay, System.currentTimeMillis());
    }

    private void scheduleAlarm(long delay, long now) {
        Z7Logger.fine("UpgradeCheckManager", "addAlarmDelayed(" + delay + ", " + now + ")");
        // A negative delay is clamped to 0, so the trigger is never before now: a delay of -500
        // with now at 1000 triggers at 1000.
        if (delay < 0) {
            delay = 0;
        }

        long trigger = now + delay;
        Z7Logger.info("UpgradeCheckManager", new StringBuilder().append("Scheduling next upgrade check at ").append(new Date(trigger)).toString());
        alarmRegistrar.schedule(upgradeAlarm, "com.valrevio.Z7.client.UpgradeCheck", trigger);
    }
}
