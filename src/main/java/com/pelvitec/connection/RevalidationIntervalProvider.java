package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;

class RevalidationIntervalProvider implements ValueSupplier {
    final ClientConnectionManager manager;

    RevalidationIntervalProvider(ClientConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public Object getValue() {
        return getRevalidationInterval();
    }

    public Long getRevalidationInterval() {
        // Read from the validation state on every call; nothing is cached.
        return Long.valueOf(this.manager.validationState.getPeriodicIntervalMillis());
    }
}
