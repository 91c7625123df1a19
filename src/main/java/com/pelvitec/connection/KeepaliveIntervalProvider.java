package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;

class KeepaliveIntervalProvider implements ValueSupplier {
    final ConnectionContext connectionContext;

    KeepaliveIntervalProvider(ConnectionContext connectionContext) {
        this.connectionContext = connectionContext;
    }

    @Override
    public Object getValue() {
        return getKeepaliveInterval();
    }

    /**
     * Reads the keepalive interval from keepaliveConfig on every call, with no caching.
     */
    public Long getKeepaliveInterval() {
        return Long.valueOf(this.connectionContext.keepaliveConfig.getKeepaliveInterval());
    }
}
