/*
 * Runs on the registrar's handler thread: it logs the fired intent, passes it to the receiver's
 * callback, and then releases the wake lock taken in AlarmReceiver.onReceive, so the device stays
 * awake while the callback runs.
 */
package com.pelvitec.Z7.common.alarm;

import android.content.Intent;

import com.pelvitec.Z7.shared.Z7Logger;

class AlarmTriggerTask implements Runnable
{
	final AlarmReceiver receiver;
	final Intent intent;
	
	AlarmTriggerTask(AlarmReceiver receiver, Intent intent)
	{
		this.receiver = receiver;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		Z7Logger.info("AlarmRegister", "Alarm triggered: " + intent);
		receiver.callback.onResult(intent);
		receiver.registrar.wakeLock.release();
	}
}
