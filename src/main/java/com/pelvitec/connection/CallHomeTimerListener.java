/*
 * Regular listener that drives the call-home timer. While the link is up the timer is disabled and
 * the stored disconnect time set to 0. On disconnect the time is marked and the timer restarted.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.shared.Z7Logger;

class CallHomeTimerListener implements ConnectionListener {
    final ClientConnectionManager manager;

    CallHomeTimerListener(ClientConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onConnected() {
        Z7Logger.fine("Z7ClientConnectionManager", "'Call home': timer disabled");
        // TimeoutCalculator treats 0 as no recorded disconnect and returns its full endTime.
        this.manager.saveLastDisconnectTime(0L);
        this.manager.callHomeTrigger.disable();
    }

    @Override
    public void onDisconnected() {
        Z7Logger.fine("Z7ClientConnectionManager", "'Call home': starting timer");
        this.manager.markCallHomeDisconnect();
        this.manager.callHomeTrigger.observeActivity();
    }
}
