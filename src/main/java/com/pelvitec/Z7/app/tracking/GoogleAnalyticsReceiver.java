/*
 * Relays each received broadcast to GoogleAnalyticsService, which handles it on a worker thread.
 */
package com.pelvitec.Z7.app.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.shared.Z7Logger;

public class GoogleAnalyticsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Z7Logger.e("GoogleAnalyticsReceiver", "onReceive: " + intent);
		// Retargets the incoming intent itself, so its action and extras reach the service
		// unchanged.
		intent.setClass(context, GoogleAnalyticsService.class);
		context.startService(intent);
	}
}
