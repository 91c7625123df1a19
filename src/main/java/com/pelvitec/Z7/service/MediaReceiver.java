/*
 * Forwards every media broadcast it receives to the monitor's listener as the bare action string.
 * The listener is left to tell removal, eject and button events apart.
 */
package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class for listening for media state changes.
 *
 */
class MediaReceiver extends BroadcastReceiver {

    MediaReceiver(ConnectivityMonitor monitor) {
        super();
        this.monitor = monitor;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        monitor.listener.onServiceState(intent.getAction());
    }

    final ConnectivityMonitor monitor;
}
