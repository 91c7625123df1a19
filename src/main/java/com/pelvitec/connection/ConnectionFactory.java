/*
 * Creates extra endpoint connections that share the parts of the main driver built in
 * ConnectionContext. CONNECTED gives a ConnectedEndpointConnection over the same endpoint manager,
 * connector and task manager, tagged with the caller's requestId. CONNECTIONLESS gives an
 * InstantEndpointConnection built only from the keepalive interval provider and inactivity
 * handler; requestId is not used for it.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.c.endpoint.ConnectedEndpointConnection;
import com.pelvitec.c.endpoint.EndpointConnection;
import com.pelvitec.c.endpoint.EndpointConnectionManager;
import com.pelvitec.c.endpoint.InstantEndpointConnection;

public class ConnectionFactory {
    private InactivityHandler inactivityHandler;
    private ValueSupplier keepaliveIntervalProvider;
    private TaskManager taskManager;
    private TransportConnection connector;
    private EndpointConnectionManager endpointConnectionManager;

    public ConnectionFactory(EndpointConnectionManager endpointConnectionManager, InactivityHandler inactivityHandler, TaskManager taskManager, ValueSupplier keepaliveIntervalProvider, TransportConnection connector) {
        this.endpointConnectionManager = endpointConnectionManager;
        this.connector = connector;
        this.taskManager = taskManager;
        this.keepaliveIntervalProvider = keepaliveIntervalProvider;
        this.inactivityHandler = inactivityHandler;
    }

    /**
     * The type is compared with ==, so a null type falls through both checks and returns null
     * without throwing.
     */
    public EndpointConnection createConnection(ConnectionType connectionType, byte requestId) {
        if (connectionType == ConnectionType.CONNECTED) {
            return new ConnectedEndpointConnection(this.endpointConnectionManager, this.connector, this.taskManager, this.keepaliveIntervalProvider, this.inactivityHandler, requestId);
        }
        if (connectionType == ConnectionType.CONNECTIONLESS) {
            return new InstantEndpointConnection(this.keepaliveIntervalProvider, this.inactivityHandler);
        }
        // Reached only for a null type, since ConnectionType has just the two values tested above.
        return null;
    }
}
