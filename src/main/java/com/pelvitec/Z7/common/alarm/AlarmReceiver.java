/*
 * Receives alarm broadcasts and passes each one to the registrar's handler thread, holding the
 * shared wake lock until the queued AlarmTriggerTask releases it.
 */
package com.pelvitec.Z7.common.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.common.ResultCallback;

class AlarmReceiver extends BroadcastReceiver
{
	final ResultCallback callback;
	final AlarmRegistrar registrar;

	AlarmReceiver(AlarmRegistrar registrar, ResultCallback callback)
	{
		this.registrar = registrar;
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Taken before posting, so the device stays awake from the broadcast until the task has
		// run.
		registrar.wakeLock.acquire();
		registrar.handler.post(new AlarmTriggerTask(this, intent));
	}
}
