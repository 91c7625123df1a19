/*
 * Schedules wake-up alarms through AlarmManager and registers receivers that turn alarm broadcasts
 * into callbacks on the given Looper. register creates an AlarmReceiver tied to this registrar.
 * When an alarm fires, that receiver takes wakeLock and posts an AlarmTriggerTask to handler,
 * which runs the callback and then releases the lock. schedule and cancel keep a static map from
 * PendingIntent to title, which is used only for log lines.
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

import com.pelvitec.Z7.common.ResultCallback;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;
import java.util.Iterator;

public class AlarmRegistrar
{
	final Handler handler;
	private final Context context;
	private final AlarmManager alarmManager;
	final PowerManager.WakeLock wakeLock;
	
	/**
	 * Static, so every registrar shares it; it maps each scheduled PendingIntent to its title so
	 * that cancel can log a readable name.
	 */
	private static final HashMap s_intentNames = new HashMap();
	
	public AlarmRegistrar(Looper looper, Context context)
	{
		this.context = context;
		handler = new Handler(looper);
		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.valrevio.Z7.WakeLock.Alarms");
		// Reference counted, so overlapping alarms each hold the lock: two acquires need two
		// releases before the device may sleep.
		wakeLock.setReferenceCounted(true);
	}
	
	/**
	 * Builds a log line from the filter's actions, separated by commas; actions A and B give
	 * "Registering alarm BroadcastReceiver for [A, B]".
	 */
	private String describeFilter(IntentFilter filter)
	{
		boolean firstTime = true;
		StringBuilder sb = new StringBuilder();
		sb.append("Registering alarm BroadcastReceiver for [");
		for (Iterator i = filter.actionsIterator(); i.hasNext();)
		{
			if (firstTime)
				firstTime = false;
			else
				sb.append(", ");
			sb.append((String)i.next());
		}
		sb.append(']');
		return sb.toString();
	}
	
	public PendingIntent toPendingIntent(Intent intent)
	{
		// FLAG_CANCEL_CURRENT cancels any matching PendingIntent that already exists and makes a
		// new one; every intent uses request code 0.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	public BroadcastReceiver register(IntentFilter filter, ResultCallback callback)
	{
		Z7Logger.info("AlarmRegister", describeFilter(filter));
		BroadcastReceiver alarmReceiver = new AlarmReceiver(this, callback);
		context.registerReceiver(alarmReceiver, filter);
		return alarmReceiver;
	}
	
	public void schedule(PendingIntent intent, String title, long time)
	{
		// Set up the wake up
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, intent);
		
		// Output a Log message
		long currentTime = System.currentTimeMillis();
		// delta is in milliseconds and integer division drops the fraction, so 90500 ms logs "90
		// sec"; a time already past logs a negative count.
		long delta = time - currentTime;
		Z7Logger.fine("AlarmRegister", "Alarm registered: " + title + ", in: " + (delta / 1000) + " sec");
		s_intentNames.put(intent, title);
	}
	
	// Cancel any existing alarm
	public void cancel(PendingIntent intent)
	{
		alarmManager.cancel(intent);
		String intentName = (String)s_intentNames.remove(intent);
		// Falls back to the intent's own string when it was never scheduled here or was already
		// canceled.
		Z7Logger.fine("AlarmRegister", "Alarm canceled: " + (intentName == null ? intent.toString() : intentName));
	}
}
