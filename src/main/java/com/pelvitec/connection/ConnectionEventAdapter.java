package com.pelvitec.connection;

import com.pelvitec.provisioning.ActivityObserver;

/**
 * Marks the manager as the observer of the transport's activity; it only holds the manager reference.
 */
class ConnectionEventAdapter implements ActivityObserver {
    final ClientConnectionManager manager;

    ConnectionEventAdapter(ClientConnectionManager manager) {
        this.manager = manager;
    }
}
