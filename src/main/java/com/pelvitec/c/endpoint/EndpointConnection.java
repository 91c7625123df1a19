/*
 * Base for an endpoint's outgoing connection: it holds the endpoint address, the registered
 * ActivityCallback and an inactivity timer whose expiry runs disconnect() through
 * DisconnectRunnable. Subclasses supply the send methods and connect/disconnect;
 * scheduleDisconnect arms the timer, and reset or clear disarm it.
 */
package com.pelvitec.c.endpoint;

import com.pelvitec.Z7.common.f.ValueSupplier;
import com.pelvitec.token.Result;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.inactivity.InactivityCallback;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.transfer.TransferFactory;

public abstract class EndpointConnection {

    protected final InactivityCallback inactivityTimer;
    protected TransportAddress endpoint;
    /**
     * Field initializers run before the constructor body, so this runnable already exists when it
     * is passed to createCallback below.
     */
    private final Runnable inactivityRunnable = new DisconnectRunnable(this);
    /**
     * True while an inactivity disconnect is armed; subclasses check it to decide whether activity
     * should restart the countdown.
     */
    protected boolean scheduledDisconnect;
    protected ActivityCallback listener;


    public EndpointConnection(ValueSupplier inactivity, InactivityHandler inactivityHandler) {
        // Each connection gets its own timer, built from the inactivity supplier and the
        // disconnect runnable.
        inactivityTimer = inactivityHandler.createCallback(
                "accountInactivity", inactivity, inactivityRunnable, false);
    }


    public TransportAddress getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(TransportAddress endpoint) {
        this.endpoint = endpoint;
    }

    public TransportAddress getAddress() {
        return getEndpoint();
    }

    /** Drops a pending inactivity disconnect (the relay reset the connection state). */
    public void reset() {
        scheduledDisconnect = false;
        inactivityTimer.disable();
    }

    /** Forgets the endpoint of a removed account. */
    public void clear() {
        reset();
        // reset() runs first, so a pending disconnect cannot fire after the endpoint is gone.
        endpoint = null;
    }

    abstract void connect(boolean alwaysOn);

    public abstract Result sendData(Request request);

    public abstract Result sendRequest(Request request, ResultCallback callback);

    public abstract Result sendRequestTo(Request request, TransportAddress destination, ResultCallback callback);

    public abstract void sendOnlineStatus(boolean isOnline, ResultCallback listener);

    public abstract void sendPresence();

    public abstract void sendWithCallback(Request request, ResultCallback listener);

    public abstract void sendPayload(Object payload);

    public abstract void sendHeartbeat();

    public abstract void onSocketActivity();


    public abstract boolean isOnline();

    public void setListener(ActivityCallback listener) {
        this.listener = listener;
    }


    public abstract TransferFactory openChannel();

    abstract void disconnect();

    void scheduleDisconnect() {
        Z7Logger.finest("Endpoint", "scheduleDisconnect");
        // Arms the timer through observeActivity, the same call subclasses make on socket activity
        // while a disconnect is scheduled.
        inactivityTimer.observeActivity();
        scheduledDisconnect = true;
    }

}
