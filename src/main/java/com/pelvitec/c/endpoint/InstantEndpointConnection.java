/*
 * An EndpointConnection with no transport behind it. Every send with a callback reports SUCCESS
 * with error 0 at once, returning Result.EMPTY where a Result is due, and presence, payload and
 * heartbeat sends do nothing. connect and disconnect only flip the connected flag, cancel any
 * inactivity disconnect and call the listener synchronously.
 */
package com.pelvitec.c.endpoint;

import com.pelvitec.Z7.common.f.ValueSupplier;
import com.pelvitec.token.Result;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.transfer.TransferFactory;

public class InstantEndpointConnection extends EndpointConnection {

    private boolean connected = false;

    public InstantEndpointConnection(ValueSupplier inactivity, InactivityHandler handler) {
        super(inactivity, handler);
    }

    @Override
    public void sendOnlineStatus(boolean isOnline, ResultCallback listener) {
        if (listener != null) {
            // Online status has no request, so the reported id is null.
            listener.onResult(SendResult.SUCCESS, null, (byte) 0);
        }
    }

    @Override
    public void sendPresence() {

    }

    @Override
    public Result sendRequest(Request request, ResultCallback listener) {
        if (listener != null) {
            listener.onResult(SendResult.SUCCESS, request.id, (byte) 0);
        }
        return Result.EMPTY;
    }

    @Override
    public Result sendRequestTo(Request request, TransportAddress subscriber, final ResultCallback callback) {
        if (callback != null) {
            callback.onResult(SendResult.SUCCESS, request.id, (byte) 0);
        }
        return Result.EMPTY;
    }

    @Override
    public void sendPayload(Object payload) {

    }

    @Override
    public Result sendData(Request request) {
        return Result.EMPTY;
    }

    @Override
    public void sendWithCallback(Request request, ResultCallback listener) {
        if (listener != null) {
            listener.onResult(SendResult.SUCCESS, request.id, (byte) 0);
        }
    }

    @Override
    void connect(boolean alwaysOn) {
        scheduledDisconnect = false;
        inactivityTimer.disable();
        connected = true;
        // The listener must already be set, as EndpointState's constructor does, and it is called
        // before connect returns.
        listener.onConnected();
    }

    @Override
    void disconnect() {
        scheduledDisconnect = false;
        inactivityTimer.disable();
        connected = false;
        listener.onDisconnected();
    }

    @Override
    public void sendHeartbeat() {

    }

    @Override
    public void onSocketActivity() {

    }


    @Override
    public TransferFactory openChannel() {
        // Callers receive null, since there is no channel to open.
        return null;
    }

    @Override
    public boolean isOnline() {
        // Reflects only connect and disconnect, and starts out false.
        return connected;
    }
}
