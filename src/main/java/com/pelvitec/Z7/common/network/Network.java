/*
 * Classifies the device's active network through the platform connectivity service. Mobile and
 * WiMAX count as MOBILE, Wi-Fi counts as WIFI, and any other type or no active network counts as
 * NOT_CONNECTED. Each call to isNetworkValid or isRoaming reads the active network afresh.
 */
package com.pelvitec.Z7.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {
    public static final boolean isNetworkValid(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ConnectionType.getType(ni) != ConnectionType.NOT_CONNECTED;
    }
 
    public static final boolean isRoaming(Context context) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm.getActiveNetworkInfo();
      // Roaming is reported only on a mobile or WiMAX connection; a null active network gives
      // false.
      return ni != null ? isMobileNetworkConnection(ni) && ni.isRoaming() : false;
    }
    
    private static boolean isMobileNetworkConnection(NetworkInfo ni) {
        switch (ni.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIMAX:
                return true;
            default:
                return false;
        }
    }
    
    public enum  ConnectionType {
        NOT_CONNECTED, WIFI, MOBILE;
        /**
         * Types not listed, such as Ethernet or Bluetooth, fall through to NOT_CONNECTED, which
         * isNetworkValid reports as no network.
         */
        public static ConnectionType getType(NetworkInfo networkInfo) {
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
}
