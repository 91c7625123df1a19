package com.pelvitec.Z7.service.reporting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.sync.listeners.Controller;
import com.pelvitec.sync.listeners.Listener;

/**
 * Alarm based controller: a day alarm is set on start and an hour alarm on pause.<br>
 * Each received alarm notifies the listener; the day alarm also sets the next day alarm.
 */
public class TimeScheduledStrategy extends BroadcastReceiver implements Controller {

    private static final int TYPE_DAY = 1;
    private static final int TYPE_HOUR = 2;
    /**
     * Milliseconds: 86,400,000 per day and 3,600,000 per hour, both within int range.
     */
    private static int dayInterval = 1000 * 60 * 60 * 24;
    private static int hourInterval = 1000 * 60 * 60;
    private AlarmManager alarmManager;
    private Listener listener;

    private Context context;
    private PendingIntent pendingIntent;

    public TimeScheduledStrategy(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Every alarm uses request code 0 and the same action, and extras do not make PendingIntents
     * distinct. Setting one alarm type therefore replaces a pending alarm of the other type. Type
     * 0 is AlarmManager.RTC: wall-clock time, with no wakeup.
     */
    protected PendingIntent scheduleAlarm(int type, long duration) {
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent("com.pelvitec.action.reporting.TimeScheduledStrategy").putExtra("code", type),
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(0, System.currentTimeMillis() + duration, intent);
        return intent;
    }
    
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void addListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            Z7Logger.fine("TimeScheduledStrategy", "Alarm received!");
            // A day alarm re-arms the next day alarm and then falls through to notify onStopped,
            // as an hour alarm does. Unknown codes, which default to -1, are ignored.
            switch (intent.getIntExtra("code", -1)) {
                case TYPE_DAY:
                    start();
                case TYPE_HOUR:
                    listener.onStopped(this);
            }
        }
    }
    
    @Override
    public void start() {
        pendingIntent = scheduleAlarm(TYPE_DAY, dayInterval);
        Z7Logger.fine("TimeScheduledStrategy", "Day alarm has been set.");
    }

    @Override
    public void pause() {
        // This intent is kept for stop(), as is the one set by start(). Before the first start or
        // pause it is null, and stop() does nothing.
        pendingIntent = scheduleAlarm(TYPE_HOUR, hourInterval);
        Z7Logger.fine("TimeScheduledStrategy", "Hour alarm has been set.");
    }

    @Override
    public void stop() {
        cancelAlarm(pendingIntent);
    }

    private void cancelAlarm(PendingIntent intent) {
        if (intent != null) {
            alarmManager.cancel(intent);
        }
    }

}
