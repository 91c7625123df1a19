/*
 * Wraps the platform alarm service so that alarms fire as broadcasts and their handlers run on a
 * given looper's thread under a partial wake lock. A caller builds a PendingIntent with
 * getBroadcast, registers a receiver for the same action, and schedules the alarm with
 * registerIntentToWakeAtTime; cancelIntentWakeup undoes the scheduling. A static map shared by all
 * instances keeps each scheduled PendingIntent's name, used only in log lines.
 */
package com.pelvitec.Z7.common.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.pelvitec.Z7.common.Using;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;
import java.util.Iterator;

public class AlarmRegister {

    private final AlarmManager mAlarms;

    private final Context mContext;

    private final Handler mAlarmHandler;

    /**
     * The lock is reference-counted, so overlapping alarms each hold one count and the CPU stays
     * awake until the count returns to zero.
     */
    private final PowerManager.WakeLock mAlarmLock;

    private static final String TAG = "AlarmRegister";

    // Action names of registered alarms, kept for logging on cancel
    private static final HashMap<PendingIntent, String> REGISTERED_PENDINGINTENT_ACTIONS =
        new HashMap<PendingIntent, String>();

    public AlarmRegister(Looper alarmingLooper, Context context) {
        mContext = context;
        mAlarmHandler = new Handler(alarmingLooper);
        mAlarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mAlarmLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.valrevio.Z7.WakeLock.Alarms");
        mAlarmLock.setReferenceCounted(true);
    }

    public PendingIntent getBroadcast(Intent i) {
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any existing PendingIntent for an equal
        // intent and replaces it. A PendingIntent kept from an earlier call then no longer works.
        return PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public BroadcastReceiver registerBroadcastReceiverWithFilter(IntentFilter filter,
                                                                 final Using<Intent> handler) {
        Z7Logger.i(TAG, logFilterActions(filter));
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // The lock is taken inside onReceive because the system keeps the device awake
                // only while onReceive runs, and the posted work may run later on the alarm
                // looper.
                mAlarmLock.acquire();
                mAlarmHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Z7Logger.i(TAG, "Alarm triggered: " + intent);
                        handler.use(intent);
                        mAlarmLock.release();
                    }
                });
            }
        };
        mContext.registerReceiver(r, filter);
        return r;
    }

    public void registerIntentToWakeAtTime(PendingIntent wake, String name, long wakePeriod) {
        // RTC_WAKEUP takes an absolute wall-clock time in milliseconds, so wakePeriod is a moment,
        // not a delay. For wakePeriod = now + 90000 the log says "in: 90 sec".
        mAlarms.set(AlarmManager.RTC_WAKEUP, wakePeriod, wake);
        Z7Logger.d(TAG, "Alarm registered: " + name + ", in: " +
                (wakePeriod - System.currentTimeMillis()) / 1000 + " sec");
        REGISTERED_PENDINGINTENT_ACTIONS.put(wake, name);
    }

    public void cancelIntentWakeup(PendingIntent wake) {
        mAlarms.cancel(wake);
        // remove returns null for a PendingIntent never registered here, and the log then falls
        // back to the PendingIntent's own text.
        String name = REGISTERED_PENDINGINTENT_ACTIONS.remove(wake);
        if (name == null) {
            name = wake.toString();
        }
        Z7Logger.d(TAG, "Alarm canceled: " + name);
    }

    /**
     * Joins the actions with commas: actions A and B give "[A, B]" after the prefix, and a filter
     * with no actions gives "[]".
     */
    private String logFilterActions(IntentFilter filter) {
        StringBuilder logSb = new StringBuilder("Registering alarm BroadcastReceiver for [");
        boolean isFirst = true;
        for (Iterator<String> it = filter.actionsIterator(); it.hasNext();) {
            if (isFirst) {
                isFirst = false;
            } else {
                logSb.append(", ");
            }
            logSb.append(it.next());
        }
        return logSb.append(']').toString();
    }

    public Context getContext() {
        return mContext;
    }

}
