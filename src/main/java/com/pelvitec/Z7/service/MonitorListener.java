package com.pelvitec.Z7.service;

import com.pelvitec.Z7.common.network.ConnectionType;

/**
 * Listener notified about connectivity, storage, battery and media state
 * changes.
 *
 */
public interface MonitorListener {
    /**
     * Called when the network type or state changes.
     * @param networkUp current network type status. True if we are connected; false if we are disconnected.
     */
	public void onNetworkChanged(boolean networkUp, ConnectionType networkType);
	/**
     * Called when the device's storage condition changes.
     * @param storageOk current storage status.
     */
    public void onStorageLow(boolean storageOk);

    /**
     * Called when the battery level reaches a low point or is at a high
     * point.
     * @param aboveBatteryLife the battery level reaches a low point or is at a high point.
     */
    public boolean onBatteryStateChanged(boolean aboveBatteryLife);

	/**
	 * Receives the raw media intent action strings passed on by MediaReceiver.
	 */
	public void onServiceState(String action);
}
