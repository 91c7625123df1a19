package com.pelvitec.connection;

import com.pelvitec.Z7.common.value.ValueSupplier;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.c.endpoint.ConnectedEndpointConnection;
import com.pelvitec.c.endpoint.EndpointConnection;
import com.pelvitec.c.endpoint.EndpointConnectionManager;
import com.pelvitec.c.endpoint.InstantEndpointConnection;
import com.pelvitec.client.network.info.NetworkInfo;

public class ConnectionFactory {
    private NetworkInfo networkInfo;
    private ValueSupplier timeProvider;
    private TaskManager triggers;
    private ConnectorsAdapter connector;
    private EndpointConnectionManager statusTracker;

    public ConnectionFactory(EndpointConnectionManager endpoint, NetworkInfo networkInfo, TaskManager triggers, ValueSupplier timeProvider, ConnectorsAdapter connector) {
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
