/*
 * Checks the active network through ConnectivityManager to report data roaming.
 */
package com.pelvitec.Z7.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A utility class for determining current network connection status
 */
public class NetworkUtils {
    public static final boolean isDataRoaming(Context context) {
	NetworkInfo ni = ((ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE))
		.getActiveNetworkInfo();
	// Returns false when nothing is active; mobile or WiMAX must also be roaming, so Wi-Fi never
	// counts.
	return (ni == null) ? false : isMobileNetwork(ni) && ni.isRoaming();
    }
    
    /**
     * Same grouping of network types ConnectionType uses for MOBILE.
     */
    private static boolean isMobileNetwork(NetworkInfo ni) {
	switch (ni.getType()) {
	case ConnectivityManager.TYPE_MOBILE:
	case ConnectivityManager.TYPE_WIMAX:
	    return true;
	default:
	    return false;
	}
    }
}
