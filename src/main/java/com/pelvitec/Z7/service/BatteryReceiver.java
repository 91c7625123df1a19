/*
 * Turns battery broadcasts into one above-low-level flag and passes it to the monitor's listener.
 * When the listener returns true, it swaps the monitor's battery registration so the next
 * broadcast awaited is the opposite transition.
 */
package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Class for listening to battery state changes.
 *
 */
class BatteryReceiver extends BroadcastReceiver {
 
	BatteryReceiver(ConnectivityMonitor monitor) {
        super();
        this.monitor = monitor;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions not matched below leave this true, so any other broadcast is reported as above
        // the low level.
        boolean aboveBatteryLevel = true;
        
        if (Intent.ACTION_BATTERY_OKAY.equals(action) ||
            Intent.ACTION_POWER_CONNECTED.equals(action)) {
            aboveBatteryLevel = true;
        } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            aboveBatteryLevel = false;
        } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int status = intent.getIntExtra("status", 0);
            int level = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 0);
            // Scales the raw level to a percentage: level 30 at scale 200 gives 15. A zero scale
            // leaves the raw level as it is.
            if (scale > 0) {
                level = level*100/scale;
            }
            if (level < 15 && status != BatteryManager.BATTERY_STATUS_CHARGING) {
                aboveBatteryLevel = false;
            }
        }

        if (monitor.listener.onBatteryStateChanged(aboveBatteryLevel)) {
            if (aboveBatteryLevel)
                monitor.registerBatteryLow();
            else
                monitor.registerBatteryOkay();
        }
    }

    final ConnectivityMonitor monitor;
}
