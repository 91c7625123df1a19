package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;
import com.pelvitec.Z7.shared.Z7Logger;

class InactivityTimeoutCalculator implements ValueSupplier {
    final ClientConnectionManager manager;

    InactivityTimeoutCalculator(ClientConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public Object getValue() {
        return computeInactivityTimeout();
    }

    public Long computeInactivityTimeout() {
        long timeout = this.manager.connectionPolicy.getInactivityTimeout();
        // A timeout of 0 (unset) means no inactivity close, as KeepaliveConfiguration has it; a
        // negative delay disables the callback instead of firing it at once, again and again.
        if (timeout <= 0)
            return Long.valueOf(-1);
        long sinceActivity = System.currentTimeMillis() - this.manager.getRelayHost().getLastActivityTime();
        // Time left before inactivity expires. If that time has already passed, the full timeout
        // is used instead of zero. With timeout 300000, idle 120000 gives 180000 and idle 400000
        // gives 300000.
        long remaining = timeout - sinceActivity;
        if (remaining >= 0) {
            timeout = remaining;
        }
        Z7Logger.info("Z7ClientConnectionManager", "inactivityTrigger next timeout: " + timeout + ", interval since activity: " + sinceActivity);
        return Long.valueOf(timeout);
    }
}
