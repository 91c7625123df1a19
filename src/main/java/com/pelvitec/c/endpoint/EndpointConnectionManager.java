/*
 * Counts interest in one shared client connection: while any listener is acquired the connection
 * stays requested, and releasing the last one asks the ClientConnectionManager to release it. The
 * manager also listens to that connection's transport status and fans each connect and disconnect
 * event out to every acquired listener, in acquisition order. attach must be called before acquire
 * or release, because updateConnections calls the attached service.
 */
package com.pelvitec.c.endpoint;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.connection.ClientConnectionManager;
import com.pelvitec.connection.ConnectionListener;

import java.util.LinkedHashSet;
import java.util.Set;

public class EndpointConnectionManager implements ConnectionListener {

    /**
     * Insertion-ordered and free of duplicates, so a listener acquired twice is counted once and
     * events reach listeners in the order they were acquired.
     */
    private final Set activeConnections = new LinkedHashSet();
    private ClientConnectionManager connectionService;


    public void attach(ClientConnectionManager connectionService) {
        // Only the first attach takes effect; later services are ignored and no second status
        // listener is added.
        if (this.connectionService == null) {
            this.connectionService = connectionService;
            this.connectionService.getTransportStatus().addListener(this);
        }
    }

    public void acquire(ConnectionListener connection) {
        if (!activeConnections.contains(connection)) {
            activeConnections.add(connection);
            Z7Logger.fine("EndpointConnectionManager", "Acquired connection for " + connection.getClass().getName());
            // acquireConnection is called on each new acquire, not just the first; for example,
            // acquiring A and then B calls it twice.
            updateConnections();
        }
    }

    public void release(ConnectionListener connection) {
        if (activeConnections.remove(connection)) {
            Z7Logger.fine("EndpointConnectionManager", "Released connection for " + connection.getClass().getName());
            updateConnections();
        }
    }

    private void updateConnections() {
        Z7Logger.info("EndpointConnectionManager", "Active connections count " + activeConnections.size());

        // Releasing the last listener reaches here with an empty set, and the shared connection is
        // released.
        if (!activeConnections.isEmpty()) {
            connectionService.acquireConnection();
        } else {
            Z7Logger.info("EndpointConnectionManager", "No active connections, releasing connection.");
            connectionService.releaseConnection();
        }
    }

    @Override
    public void onConnected() {
        Z7Logger.finest("EndpointConnectionManager", "onConnect. active:" + activeConnections.size());
        // Iterates over a copy, so listeners that acquire or release during the callback do not
        // change the set being walked.
        ConnectionListener[] connections = (ConnectionListener[]) activeConnections.toArray(new ConnectionListener[activeConnections.size()]);
        for (ConnectionListener connection : connections) {
            connection.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        Z7Logger.finest("EndpointConnectionManager", "onDisconnect. active:" + activeConnections.size());
        ConnectionListener[] connections = (ConnectionListener[]) activeConnections.toArray(new ConnectionListener[activeConnections.size()]);
        for (ConnectionListener connection : connections) {
            connection.onDisconnected();
        }
    }
}
