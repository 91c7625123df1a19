/*
 * Reacts to connectivity and service-state broadcasts by working out the current network. It
 * reports that network to the monitor's listener as a connected flag plus a ConnectionType.
 */
package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvitec.Z7.common.network.ConnectionType;

/**
 * Class for receiving connectivity changes.
 *
 */
class ConnectivityReceiver extends BroadcastReceiver {
    ConnectivityReceiver(ConnectivityMonitor monitor) {
        super();
        this.monitor = monitor;
    }

    @Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Check for a connectivity change and that the intent contains network
        // information.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ||
            "android.intent.action.SERVICE_STATE".equals(action)) {
            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Broadcasts without the network extra fall back to the currently active network from
            // ConnectivityManager.
            if (info == null) {
                ConnectivityManager mgr = (ConnectivityManager)monitor.context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                info = mgr.getActiveNetworkInfo();
            }

            if (info != null) {
                int type = info.getType();
                // Types other than mobile, WiMAX and Wi-Fi produce no callback at all.
                if (ConnectivityMonitor.isMobileOrWimax(info) || type == ConnectivityManager.TYPE_WIFI) {
                    // Both checks must pass, so a network that is available but not yet connected
                    // is reported as down.
                    boolean connected = info.isAvailable() && info.isConnected();
                    monitor.listener.onNetworkChanged(connected, ConnectionType.fromNetworkInfo(info));
                }
            } else {
                // Having no active network at all is reported as down with NOT_CONNECTED.
                monitor.listener.onNetworkChanged(false, ConnectionType.NOT_CONNECTED);
            }
        }
    }
    
    final ConnectivityMonitor monitor;
}
