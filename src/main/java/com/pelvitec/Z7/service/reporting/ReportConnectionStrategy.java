package com.pelvitec.Z7.service.reporting;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.connection.ConnectionListener;
import com.pelvitec.sync.listeners.ListenerDispatcher;
import com.pelvitec.sync.listeners.Listener;
import com.pelvitec.sync.listeners.Suspendable;

/**
 * This class provide controlling functionality to suspend/resume stream.<br>
 * Listeners are notified when the connection is established.
 * 
 */
public class ReportConnectionStrategy implements Suspendable, ConnectionListener {

    public static String TAG = "ReportConnectionStrategy";

    private ListenerDispatcher listeners = new ListenerDispatcher();

    private final com.pelvitec.connection.ClientConnectionManager connection;

    /**
     * Registers itself on the transport status, so connection events reach it from construction
     * on.
     */
    public ReportConnectionStrategy(com.pelvitec.connection.ClientConnectionManager connection) {
        this.connection = connection;
        this.connection.getTransportStatus().addListener(this);
    }

    @Override
    public boolean isSuspended() {
        // Reports suspended while connected. isActive returns the same value.
        return connection.isConnected();
    }

    /**
     * The transport's onConnected is logged as connected and is the only event that notifies listeners,
     * through onStarted.
     */
    @Override
    public void onConnected() {
        Z7Logger.fine(TAG, "Connected");
        this.listeners.onStarted(this);
    }

    @Override
    public void onDisconnected() {
        Z7Logger.fine(TAG, "Disconnected");
    }

    @Override
    public void addListener(Listener listener) {
        this.listeners.addListener(listener);
    }

    @Override
    public boolean isActive() {
        return isSuspended();
    }

    @Override
    public void resume() {
        // Only requests a connection. Listeners hear of it later, from onConnected.
        connection.acquireConnection();
    }
}
