/*
 * Forwards each broadcast it receives to the owning SourceModule's onAlarm, logging the time and
 * intent first; SourceModule registers it with the filter passed to registerReceiver.
 */
package com.pelvitec.Z7.servicebundle.ping.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Date;
import java.util.logging.Level;

class AlarmReceiver extends BroadcastReceiver {

	final SourceModule module;

	AlarmReceiver(SourceModule module) {
		this.module = module;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(Z7Logger.isLoggable(Level.WARNING))
			Z7Logger.log(Level.WARNING,"SourceModule","Alarm triggered at " + (new Date()) + " by " + intent);
		module.onAlarm(intent);
	}
}
