/*
 * Reports storage changes to the monitor's listener, then re-registers for the opposite broadcast,
 * so it alternates between awaiting low and awaiting OK.
 */
package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver class for listening for storage state changes.
 *
 */
class StorageReceiver extends BroadcastReceiver {
    StorageReceiver(ConnectivityMonitor monitor) {
        super();
        this.monitor = monitor;
    }

    @Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("android.intent.action.DEVICE_STORAGE_OK".equals(action)) {
            monitor.listener.onStorageLow(true);
            // This re-registration unregisters the receiver that is currently running and
            // registers a new instance.
            monitor.registerStorageLow();
        } else if ("android.intent.action.DEVICE_STORAGE_LOW".equals(action)) {
            monitor.listener.onStorageLow(false);
            monitor.registerStorageOk();
        }
    }

    final ConnectivityMonitor monitor;
}
