/*
 * Supplies a timeout measured from the last stored disconnect time: endTime is a duration. With no
 * stored time (0) the full endTime is returned; otherwise the time left, never below 10 s.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;
import com.pelvitec.Z7.shared.Z7Preferences;

class TimeoutCalculator implements ValueSupplier {
    final ClientConnectionManager manager;
    final Z7Preferences settings;
    final long endTime;

    TimeoutCalculator(ClientConnectionManager manager, Z7Preferences preferences, long endTime) {
        this.manager = manager;
        this.settings = preferences;
        this.endTime = endTime;
    }

    @Override
    public Object getValue() {
        return computeTimeout();
    }

    public Long computeTimeout() {
        long stored = this.manager.getLastDisconnectTime(this.settings);
        if (stored == 0) {
            return Long.valueOf(this.endTime);
        }
        // Example: endTime 3,600,000, disconnect at t, now t+600,000 gives 3,000,000; at
        // t+3,595,000 it gives 5,000, raised to 10,000.
        return Long.valueOf(Math.max(stored + (this.endTime - System.currentTimeMillis()), 10000));
    }
}
