/*
 * Sends an endpoint's traffic over a shared transport connection, tagging each message with this
 * object's connection id and the current endpoint address. Each send fetches the FilterTransport
 * from the TransportConnection at call time, and caller callbacks are wrapped in ResultForwarder
 * so transport responses arrive as SUCCESS, TIMEOUT or FAILED. connect and disconnect register and
 * unregister this object with the EndpointConnectionManager, which keeps the shared transport
 * requested while any connection holds it and relays its connect and disconnect events back here.
 * The alwaysOn flag chooses between keeping the inactivity timer off and arming it so the
 * connection drops itself after a quiet period.
 */
package com.pelvitec.c.endpoint;

import com.pelvitec.Z7.common.f.ValueSupplier;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ChannelImpl;
import com.pelvitec.connection.ConnectionListener;
import com.pelvitec.connection.TransportConnection;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.transfer.TransferFactory;

public class ConnectedEndpointConnection extends EndpointConnection implements ConnectionListener {

    private final TransportConnection service;
    private final TaskManager sender;
    private final EndpointConnectionManager connectionManager;
    /**
     * Identifies this connection on the shared transport; it is passed with every send and used as
     * the key when openChannel registers its handler.
     */
    private final byte connectionId;
    /**
     * Set by connect and cleared by disconnect; applyAlwaysOn reads it to decide whether the
     * inactivity timer is cancelled or armed.
     */
    private boolean alwaysOn;


    public ConnectedEndpointConnection(EndpointConnectionManager connectionManager,
                                        TransportConnection connectionService,
                                        TaskManager sender,
                                        ValueSupplier inactivity,
                                        InactivityHandler handler,
                                        byte connectionId) {
        super(inactivity, handler);
        this.connectionManager = connectionManager;
        this.sender = sender;
        this.connectionId = connectionId;
        this.service = connectionService;
    }

    @Override
    public void sendOnlineStatus(boolean available, ResultCallback listener) {
        Z7Logger.fine("ConnectedEndpointConnection", "sendOnlineStatusPackage: isOnline:" + available);
        FilterTransport connectionService = service.getConnection();
        // A fresh task id comes from SDTask.nextId() on each call, and the last flag carries the
        // negation of available, so going offline sets it true.
        connectionService.sendOnlineStatus(connectionId, endpoint, wrapCallback(listener), Integer.valueOf(SDTask.nextId()), true, false, !available);
    }

    @Override
    public void sendPresence() {
        FilterTransport connectionService = service.getConnection();
        // Sends a status with no listener, so no result is reported back.
        connectionService.sendStatus(connectionId, endpoint, null, Integer.valueOf(SDTask.nextId()), false, false);
    }

    @Override
    public Result sendRequest(Request request, ResultCallback listener) {
        // Delegates with the stored endpoint as destination, so the result matches
        // sendRequestTo(request, getEndpoint(), listener).
        return sendRequestTo(request, endpoint, listener);
    }

    @Override
    public Result sendRequestTo(Request request, TransportAddress destination, final ResultCallback callback) {
        FilterTransport connectionService = service.getConnection();
        return connectionService.sendRequest(connectionId,
                destination,
                request.type,
                request.subtype,
                request.payload,
                wrapCallback(callback),
                request.id);
    }

    @Override
    public Result sendData(Request request) {
        FilterTransport connectionService = service.getConnection();
        // Unlike sendRequest, this takes no callback and sends a response carrying the request's
        // own id.
        return connectionService.sendResponse(connectionId,
                endpoint,
                request.type,
                request.subtype,
                request.payload,
                request.id);
    }


    @Override
    public void sendWithCallback(Request request, ResultCallback listener) {
        FilterTransport connectionService = service.getConnection();
        connectionService.sendMessage(connectionId,
                endpoint,
                request.type,
                request.subtype,
                request.payload,
                wrapCallback(listener),
                request.id);
    }

    @Override
    public void sendPayload(Object payload) {
        service.sendPacket(connectionId, endpoint, payload);
    }

    @Override
    public void sendHeartbeat() {
        FeedEntry heartbeat = new FeedEntry();
        FilterTransport connectionService = service.getConnection();
        // Sends an empty FeedEntry with type 4 and subtype 3, with no listener and no id, so
        // heartbeats produce no result callbacks.
        connectionService.sendMessage(connectionId, endpoint, (short)4, (short)3, heartbeat, null, null);
    }

    @Override
    public void onSocketActivity() {
        Z7Logger.fine("ConnectedEndpointConnection", "updateSocketActivity");
        // Activity restarts the countdown only while a disconnect is scheduled; with alwaysOn the
        // timer stays disabled and nothing is restarted.
        if (scheduledDisconnect) {
            inactivityTimer.observeActivity();
        }

        if (listener != null) {
            listener.onDataReceived();
        }
    }


    @Override
    public void onConnected() {
        Z7Logger.finest("ConnectedEndpointConnection", "onConnect");
        // Re-applies the alwaysOn choice on each transport connect, so the inactivity countdown
        // starts again from the moment the link comes up.
        applyAlwaysOn();
        if (listener != null) {
            listener.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        Z7Logger.finest("ConnectedEndpointConnection", "onDisconnect");
        // Stops any pending inactivity disconnect, because the transport is already down.
        cancelInactivity();
        if (listener != null) {
            listener.onDisconnected();
        }
    }


    @Override
    public TransferFactory openChannel() {
        FilterTransport connectionService = service.getConnection();
        // Each call builds a new ChannelImpl and registers it for message type 254 on this
        // connection id; the same object is returned as the TransferFactory.
        ChannelImpl contact = new ChannelImpl(connectionService, connectionId, endpoint, sender);
        connectionService.registerHandler(connectionId, (short)254, contact);
        return contact;

    }

    /**
     * A null callback stays null, so the transport gets no listener rather than a forwarder around
     * null.
     */
    private ResultForwarder wrapCallback(ResultCallback callback) {
        return callback != null ? new ResultForwarder(callback) : null;
    }

    @Override
    public boolean isOnline() {
        // Reports the shared transport's state, not whether this connection has been acquired.
        return service.isConnected();
    }

    @Override
    void connect(boolean alwaysOn) {
        Z7Logger.finest("ConnectedEndpointConnection", "connect: isAlwaysOn=" +  alwaysOn);
        // The flag is stored before acquiring, so any onConnected that follows sees the new value
        // in applyAlwaysOn.
        this.alwaysOn = alwaysOn;
        // Acquiring makes the manager ask the shared transport to connect and adds this object to
        // the listeners that receive its connect and disconnect events.
        connectionManager.acquire(this);
        applyAlwaysOn();
    }

    @Override
    void disconnect() {
        Z7Logger.finest("ConnectedEndpointConnection", "disconnect: isAlwaysOn=" + alwaysOn);
        // The timer is cancelled before release, so no scheduled disconnect can fire for a
        // connection that is no longer held.
        cancelInactivity();
        connectionManager.release(this);
        alwaysOn = false;
    }

    private void applyAlwaysOn() {
        // When alwaysOn is true there is no inactivity disconnect at all; when false, the
        // countdown starts and ends in DisconnectRunnable calling disconnect().
        if (alwaysOn) {
            cancelInactivity();
        } else {
            scheduleDisconnect();
        }
    }

    private void cancelInactivity() {
        Z7Logger.finest("ConnectedEndpointConnection", "disableScheduledInactivity");
        inactivityTimer.disable();
        scheduledDisconnect = false;
    }

}
