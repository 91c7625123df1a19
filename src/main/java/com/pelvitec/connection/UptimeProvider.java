package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;

class UptimeProvider implements ValueSupplier {
    final ClientConnectionManager connection;

    UptimeProvider(ClientConnectionManager manager) {
        this.connection = manager;
    }

    @Override
    public Object getValue() {
        return getUptime();
    }

    public Long getUptime() {
        // Read from the relay connector on every call; nothing is cached.
        return Long.valueOf(this.connection.validationState.getPeriodicIntervalMillis());
    }
}
