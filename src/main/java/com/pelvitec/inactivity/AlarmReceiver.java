/*
 * Turns the alarm broadcast into a pass over due callbacks: the Intent from onResult goes to
 * onAlarm, which calls runDueCallbacks while holding the handler's lock on enabledCallbacks.
 */
package com.pelvitec.inactivity;

import android.content.Intent;

import com.pelvitec.Z7.common.ResultCallback;

class AlarmReceiver implements ResultCallback {

	final InactivityHandler owner;

	AlarmReceiver(InactivityHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(Object result) {
		Intent intent = (Intent) result;
		onAlarm(intent);
	}

	public void onAlarm(Intent intent) {

		synchronized (this.owner.enabledCallbacks) {
			owner.runDueCallbacks("Alarm processed", "");
		}
	}

}
