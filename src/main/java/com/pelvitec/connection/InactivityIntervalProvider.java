package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;

class InactivityIntervalProvider implements ValueSupplier {
    final ClientConnectionManager2 connection;

    InactivityIntervalProvider(ClientConnectionManager2 manager) {
        this.connection = manager;
    }

    @Override
    public Object getValue() {
        return getInactivityInterval();
    }

    public Long getInactivityInterval() {
        // Full configured timeout, unlike InactivityTimeoutCalculator, which subtracts the time
        // since last activity.
        return Long.valueOf((long) this.connection.connectionPolicy.getInactivityTimeout());
    }
}
