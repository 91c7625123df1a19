package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.c.endpoint.ConnectedEndpointConnection;
import com.pelvitec.c.endpoint.EndpointConnection;
import com.pelvitec.c.endpoint.EndpointConnectionManager;
import com.pelvitec.c.endpoint.InstantEndpointConnection;

public class ConnectionFactory {
    private InactivityHandler networkInfo;
    private ValueSupplier timeProvider;
    private TaskManager triggers;
    private TransportConnection connector;
    private EndpointConnectionManager statusTracker;

    public ConnectionFactory(EndpointConnectionManager endpoint, InactivityHandler networkInfo, TaskManager triggers, ValueSupplier timeProvider, TransportConnection connector) {
        this.statusTracker = endpoint;
        this.connector = connector;
        this.triggers = triggers;
        this.timeProvider = timeProvider;
        this.networkInfo = networkInfo;
    }

    /**
     * CONNECTED builds an endpoint sharing the tracker, connector and triggers, tagged with
     * requestId. CONNECTIONLESS needs only time and network info. A null type returns null.
     */
    public EndpointConnection createConnection(ConnectionType connectionType, byte requestId) {
        if (connectionType == ConnectionType.CONNECTED) {
            return new ConnectedEndpointConnection(this.statusTracker, this.connector, this.triggers, this.timeProvider, this.networkInfo, requestId);
        }
        if (connectionType == ConnectionType.CONNECTIONLESS) {
            return new InstantEndpointConnection(this.timeProvider, this.networkInfo);
        }
        return null;
    }
}
