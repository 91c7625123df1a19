/*
 * Receives broadcasts and, for actions listed in NotificationService.notificationActions,
 * retargets the same intent at NotificationService and starts it, so all extras pass through
 * unchanged; other actions are only logged at FINE level.
 */
package com.pelvitec.Z7.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        int accountId = intent.getIntExtra("account_id", -1);
        if (Z7Logger.isLoggable(Level.INFO)) {
    		Z7Logger.log(Level.INFO, "NotificationReceiver",
    				"onReceive, action="+action+", accountId="+accountId);
    	}
        // Membership in the service's static set decides forwarding; a null action is not in the
        // set and is only logged.
        if (NotificationService.notificationActions.contains(action)) {
        	intent.setClass(context, NotificationService.class);
        	context.startService(intent);
        } else {
        	if (Z7Logger.isLoggable(Level.FINE)) {
        		Z7Logger.log(Level.FINE, "NotificationReceiver",
        			"not supported: " + action);
        	}
        }
	}
}
