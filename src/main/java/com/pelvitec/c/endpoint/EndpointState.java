/*
 * Holds whether one endpoint should be online, turns that into connect or disconnect calls on its
 * EndpointConnection, and holds back task messages until they can go out. Messages arrive through
 * deliver or runWhenOnline. They are sent at once when the endpoint is online and either the
 * message is high priority or no low-priority monitor exists. Otherwise they are queued and
 * flushed on connect, on a later high-priority message, or when the shared
 * LowPriorityInactivityMonitor fires or sees data. The connection reports back here as its
 * ActivityCallback, and state changes are passed on to the owner and to an optional callback.
 */
package com.pelvitec.c.endpoint;

import com.pelvitec.Z7.common.f.ValueSupplier;
import android.os.Message;

import com.pelvitec.Z7.service.task.TaskMessage;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.http.RequestListener;
import com.pelvitec.connection.ConnectionListener;
import com.pelvitec.connection.MessageSink;
import com.pelvitec.inactivity.InactivityHandler;

import java.util.ArrayList;
import java.util.List;

public class EndpointState implements ActivityCallback, RequestListener, MessageSink {

    private EndpointConnection connection;

    private boolean alwaysOn;
    private ConnectionState state = ConnectionState.OFFLINE;

    /**
     * Set by a soft disconnect or by a high-priority message queued while it could not be sent;
     * cleared by connect and by onDisconnected, and read through isActiveOrPending.
     */
    private boolean dataPending = false;

    /**
     * Lets connect tell whether connection.connect already triggered onConnected synchronously, as
     * InstantEndpointConnection does, so the callback is not notified twice.
     */
    private boolean connectedNotified = false;

    /**
     * Holds android Message objects; adding and flushing both lock on the list itself.
     */
    private List queuedMessages = new ArrayList();

    private final ConnectionListener owner;
    private ConnectionListener callback;
    /**
     * Stays null when the low-priority timeout is not positive; in that case online messages are
     * never held back.
     */
    private LowPriorityInactivityMonitor monitor = null;
    private ResultCallback messageListener = new LoggingResultCallback(this);


    public EndpointState(EndpointConnection connection, ConnectionListener owner, ValueSupplier lowPriorityTimeout, InactivityHandler inactivityHandler) {
        this.connection = connection;
        this.owner = owner;

        connection.setListener(this);
        // The supplier's value is cast to Long, so it must hold one; for example, 0 skips the
        // monitor and any positive value joins the shared one.
        if ((Long) lowPriorityTimeout.getValue() > 0) {
            monitor = LowPriorityInactivityMonitor.getOrCreate(inactivityHandler, lowPriorityTimeout);
            monitor.addListener(this);
        }
    }

    public void setAlwaysOn(boolean alwaysOn) {
        this.alwaysOn = alwaysOn;
    }

    public EndpointConnection getConnection() {
        return connection;
    }

    public void setCallback(ConnectionListener callback) {
        this.callback = callback;
    }

    public void connect() {
        Z7Logger.finest("EndpointState", "connect. prevState: " + state);
        if (!isOnline()) {
            state = ConnectionState.ONLINE;
            dataPending = false;
            connectedNotified = false;
            // applyState(false) connects and flushes the queue; a synchronous onConnected from the
            // connection sets connectedNotified.
            applyState(false);
            if (!connectedNotified) {
                notifyConnected();
            }
        }
    }

    public boolean isOffline() {
        return state == ConnectionState.OFFLINE;
    }

    public void disconnect(boolean uninterruptable) {
        Z7Logger.finest("EndpointState", "disconnect. prevState: " + state);
        if (!isOffline()) {
            state = ConnectionState.OFFLINE;
            // A hard (uninterruptable) disconnect leaves nothing pending; a soft one keeps
            // isActiveOrPending true until onDisconnected.
            dataPending = !uninterruptable;
            if (alwaysOn) {
                // With alwaysOn the peer is first told the endpoint is offline, and the disconnect
                // itself is applied from StateChangeCallback once that send reports any result.
                connection.sendOnlineStatus(false, new StateChangeCallback(this, uninterruptable));
            } else {
                applyState(uninterruptable);
            }
        }
    }

    public boolean isOnline() {
        return state == ConnectionState.ONLINE;
    }

    public boolean isActiveOrPending() {
        return dataPending || isOnline();
    }

    /**
     * For ONLINE the owner hears onConnected before queued messages are flushed; hard matters only
     * for OFFLINE, where true disconnects at once and false leaves it to the connection's
     * inactivity timer.
     */
    final void applyState(boolean hard) {
        switch (state) {
            case ONLINE :
                connection.connect(alwaysOn);
                owner.onConnected();
                flushQueue();
                break;

            case OFFLINE:
                if (hard) {
                    connection.disconnect();
                } else {
                    connection.scheduleDisconnect();
                }
                owner.onDisconnected();
                break;
        }
    }

    /** The task queue hands its messages to the endpoint through MessageSink. */
    @Override
    public void deliver(Message message, boolean highPriority) {
        runWhenOnline(message, highPriority);
    }

    public void runWhenOnline(Message message, boolean highPriority) {
        Z7Logger.fine("EndpointState", "runWhenOnline::highPriority = " + highPriority);
        // For example, a low-priority message while online with a monitor falls to the else branch
        // and waits in the queue; while online with no monitor it is sent immediately.
        if (isOnline() && (highPriority || monitor == null)) {
            Z7Logger.fine("EndpointState", "runWhenOnline::highPriorityMessage");
            // Flushing first keeps earlier queued messages ahead of this one.
            flushQueue();
            message.sendToTarget();
            if (monitor != null) {
                // A sent message counts as activity, so every endpoint registered with the monitor
                // gets its queue flushed.
                monitor.notifyStates();
            }
        } else {
            synchronized (queuedMessages) {
                queuedMessages.add(message);
            }
            if (monitor != null) {
                // Starts the shared low-priority countdown, so the queued message goes out when it
                // expires if nothing flushes it earlier.
                monitor.enable();
            }
            if (highPriority) {
                dataPending = true;
                // A high-priority message is flushed together with the queue right away, even
                // while offline.
                flushQueue();
            }
        }
    }

    @Override
    public void onConnected() {
        Z7Logger.finest("EndpointState", "onConnect: online:" + isOnline());
        notifyConnected();
        flushQueue();
    }

    private void notifyConnected() {
        connectedNotified = true;
        // Online status is sent only when this state wants to be online, the transport is up and
        // alwaysOn is set; its result is only logged.
        if (isOnline() && connection.isOnline() && alwaysOn) {
            connection.sendOnlineStatus(true, messageListener);
        }

        if (callback != null) {
            callback.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        Z7Logger.finest("EndpointState", "onDisconnect");
        // Transport loss clears any pending soft disconnect, so isActiveOrPending then follows
        // state alone.
        dataPending = false;
        if (callback != null) {
            callback.onDisconnected();
        }
    }

    public void flushQueue() {
        // The emptiness check runs without the lock as a quick skip; the loop and clear run under
        // it.
        if (!queuedMessages.isEmpty()) {
            synchronized (queuedMessages) {
                for (Object queuedMessage : queuedMessages) {
                    // Each flushed message is marked notify before sending; messages sent directly
                    // in runWhenOnline are not.
                    Message msg = (Message) queuedMessage;
                    ((TaskMessage) msg.obj).notify = true;
                    msg.sendToTarget();
                }
                queuedMessages.clear();
            }
        }
    }


    @Override
    public void onDataReceived() {
        Z7Logger.finest("EndpointState", "onDataReceived");
        if (monitor != null) {
            monitor.notifyStates();
        }
    }

    public void onRequestStart() {

    }

    @Override
    public void onFinish() {
        // A finished HTTP request is treated like received data and releases held low-priority
        // messages.
        onDataReceived();
    }

}
