/*
 * Passes monitor events to Z7Service. Network changes are logged and handed to forwardCallback,
 * battery changes go out as a broadcast carrying battery_ok, and storage and service-state events
 * are ignored.
 */
package com.pelvitec.Z7.service;

import android.content.Intent;

import com.pelvitec.Z7.common.network.ConnectionType;
import com.pelvitec.Z7.shared.Z7Logger;

class ConnectionListener implements MonitorListener {
  final Z7Service service;

  ConnectionListener(Z7Service service) {
    this.service = service;
  }

@Override public void onStorageLow(boolean isLow) {
  }

@Override public void onNetworkChanged(boolean isConnected, ConnectionType type) {
    Z7Logger.finest("Z7Service", "onConnectionEvent " + isConnected);
    service.forwardCallback(isConnected, type);
  }

@Override public boolean onBatteryStateChanged(boolean isOk) {
    Intent intent = new Intent("com.valrevio.Z7.BatteryEvent");
    intent.putExtra("battery_ok", isOk);
    service.syncManager.getContext().sendBroadcast(intent);
    // Always reports the battery event as handled.
    return true;
  }

@Override public void onServiceState(String state) {
  }
}
