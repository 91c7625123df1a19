package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;

class ConnectionStatsProvider implements ValueSupplier {
    final ConnectionContext connectionContext;

    ConnectionStatsProvider(ConnectionContext connectionContext) {
        this.connectionContext = connectionContext;
    }

    @Override
    public Object getValue() {
        return getStatsValue();
    }

    /**
     * Reads the keepalive interval from keepaliveConfig on every call, with no caching.
     */
    public Long getStatsValue() {
        return Long.valueOf((long) this.connectionContext.keepaliveConfig.getKeepaliveInterval());
    }
}
