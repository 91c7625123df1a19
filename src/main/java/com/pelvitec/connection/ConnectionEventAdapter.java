package com.pelvitec.connection;

import com.pelvitec.provisioning.TransportListener;

/**
 * Overrides nothing of TransportListener here and only holds the manager reference.
 */
class ConnectionEventAdapter implements TransportListener {
    final ClientConnectionManager2 connection;

    ConnectionEventAdapter(ClientConnectionManager2 manager) {
        this.connection = manager;
    }
}
