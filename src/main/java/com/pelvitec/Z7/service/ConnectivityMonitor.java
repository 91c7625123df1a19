/*
 * Owns one receiver per kind of system event (connectivity, storage, battery, media) and registers
 * or unregisters it with the stored Context. The receivers hold a reference back to this monitor
 * and call its listener. The storage and battery receivers also call back into the register
 * methods to switch which transition they wait for next. Each reset method unregisters the
 * previous receiver before making a new one, so through these methods at most one storage, battery
 * or media receiver is registered at a time.
 */
package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Container for each of the receivers to listen for connectivity changes.  Also provides a centralized
 * facility for registering/unregistering each of the receivers.
 *
 */
public class ConnectivityMonitor {

    public ConnectivityMonitor(Context context, MonitorListener listener) {
		this.listener = listener;
		this.context = context;
	}

	private BroadcastReceiver connectivityReceiver = null;
    private BroadcastReceiver storageReceiver = null;
    private BroadcastReceiver batteryReceiver = null;
    private BroadcastReceiver mediaReceiver = null;
    public void registerConnectivity() {
    	if (connectivityReceiver == null) {
    		connectivityReceiver = new ConnectivityReceiver(this);
    	}
		// The same receiver is registered under two filters, and ConnectivityReceiver handles both
		// actions.
		context.registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		context.registerReceiver(connectivityReceiver, new IntentFilter("android.intent.action.SERVICE_STATE"));
	}


	private void resetStorageReceiver() {
		unregisterStorage();
		storageReceiver = new StorageReceiver(this);
	}


    public void registerStorageLow() {
    	resetStorageReceiver();
        context.registerReceiver(storageReceiver,
        		new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW"));
    }

    public void registerStorageOk() {
    	resetStorageReceiver();
        context.registerReceiver(storageReceiver,
                new IntentFilter("android.intent.action.DEVICE_STORAGE_OK"));
    }

    public void unregisterStorage() {
    	if (storageReceiver != null) {
	        // unregisterReceiver drops every filter registered for this receiver, and nulling the
	        // field makes a second call a no-op.
	        context.unregisterReceiver(storageReceiver);
	        storageReceiver = null;
    	}
    }

    private void resetBatteryReceiver() {
    	if (batteryReceiver != null) {
	        context.unregisterReceiver(batteryReceiver);
	        batteryReceiver = null;
    	}
        batteryReceiver = new BatteryReceiver(this);
    }

    public void registerBatteryChanged() {
        resetBatteryReceiver();
        context.registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void registerBatteryLow() {
        resetBatteryReceiver();
        context.registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_LOW));
    }

    public void registerBatteryOkay() {
        // One receiver is registered for both actions, so the single unregisterReceiver in
        // resetBatteryReceiver removes both.
        resetBatteryReceiver();

        // listen for the battery becoming okay again
        context.registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        // also listen for the charger being plugged in
        context.registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    }

    private void resetMediaReceiver() {
    	unregisterMedia();
    	mediaReceiver = new MediaReceiver (this);
    }

    public void registerMediaRemoval() {
    	resetMediaReceiver();
        context.registerReceiver(mediaReceiver,
                fileSchemeFilter("android.intent.action.MEDIA_BAD_REMOVAL"));
        // This filter has no data scheme, so it matches only intents that carry no data URI.
        context.registerReceiver(mediaReceiver,
                new IntentFilter("android.intent.action.MEDIA_BUTTON"));
        context.registerReceiver(mediaReceiver,
                fileSchemeFilter("android.intent.action.MEDIA_EJECT"));
        context.registerReceiver(mediaReceiver,
                fileSchemeFilter("android.intent.action.MEDIA_REMOVED"));
    }

    private static IntentFilter fileSchemeFilter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // IntentFilter matching needs a data scheme whenever the intent carries a data URI. With
        // "file" added, broadcasts carrying a file: URI match.
        filter.addDataScheme("file");
        return filter;
    }

    public void unregisterMedia() {
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    static boolean isMobileOrWimax(NetworkInfo ni) {
        // Only the mobile and WiMAX types return true; Wi-Fi and every other type return false.
        switch (ni.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIMAX:
                return true;
            default:
                return false;
        }
    }

    /**
     * These are package-private so the receivers can reach the listener and context directly.
     */
    MonitorListener listener;
    Context context;
}
