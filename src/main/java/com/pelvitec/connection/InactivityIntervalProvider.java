package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;

class InactivityIntervalProvider implements ValueSupplier {
    final ClientConnectionManager manager;

    InactivityIntervalProvider(ClientConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public Object getValue() {
        return getInactivityInterval();
    }

    public Long getInactivityInterval() {
        // Full configured timeout, unlike InactivityTimeoutCalculator, which subtracts the time
        // since last activity. A timeout of 0 (unset) means no inactivity close, as
        // KeepaliveConfiguration has it; a negative delay disables the callback.
        long timeout = this.manager.connectionPolicy.getInactivityTimeout();
        return Long.valueOf(timeout > 0 ? timeout : -1);
    }
}
