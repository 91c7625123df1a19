package com.pelvitec.Z7.common.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This class is used for storing network connection types in a singular value.
 */
public enum ConnectionType {
    NOT_CONNECTED, WIFI, MOBILE;

    /**
     * A null info or any type other than mobile, WiMAX or Wi-Fi maps to NOT_CONNECTED.
     */
    public static ConnectionType fromNetworkInfo(NetworkInfo networkInfo) {
	if (networkInfo != null) {
	    switch (networkInfo.getType()) {
	    case ConnectivityManager.TYPE_MOBILE:
	    case ConnectivityManager.TYPE_WIMAX:
		return MOBILE;
	    case ConnectivityManager.TYPE_WIFI:
		return WIFI;
	    }
	}
	return NOT_CONNECTED;
    }
}
