/*
 * Forwards boot, package-added and package-removed broadcasts to Z7Service by starting it with an
 * INTENT_BROADCAST intent limited to this package that carries the original intent as an extra. On
 * boot it also starts the ping service when ping accounts exist; any other action is ignored.
 */
package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.servicebundle.ping.PingUtils;

public class Z7BroadcastReceiver extends BroadcastReceiver {
	String actions[]={Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED};
	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		for (String act : actions) {
			if(action.equals(act)){
				Intent i = new Intent(Z7Service.INTENT_BROADCAST).setPackage(context.getPackageName());
				i.putExtra(Z7Service.EXTRA_ORIGINAL_INTENT, intent);
				context.startService(i);
				if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
					if(PingUtils.hasPingAccounts(context))
						PingUtils.startPingService(context);
				}
			}
		}
	}
	
}
