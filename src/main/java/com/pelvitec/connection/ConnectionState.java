/*
 * Tracks the relay link through the four ConnectionStatus stages and holds Android Messages until
 * it is fully CONNECTED. Only the step into CONNECTED notifies listeners and flushes the held
 * messages; the auth and validation steps only set the status. No order is enforced, so
 * onValidated moves to CONNECTED from any status. onDisconnected resets to NOT_CONNECTED and
 * notifies.
 */
package com.pelvitec.connection;

import android.os.Message;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionState extends ConnectionListenerList {
    /**
     * Guarded by its own lock; status is not synchronized.
     */
    private final List pendingMessages;
    private ConnectionStatus status;

    public ConnectionState() {
        this.status = ConnectionStatus.NOT_CONNECTED;
        this.pendingMessages = new ArrayList();
    }

    public boolean isNotConnected() {
        return this.status == ConnectionStatus.NOT_CONNECTED;
    }

    public boolean isConnected() {
        return this.status == ConnectionStatus.CONNECTED;
    }

    /**
     * Counts validation-pending as up, unlike isConnected.
     */
    public boolean isConnectedOrValidating() {
        return isConnected() || this.status == ConnectionStatus.CONNECTED_VALIDATION_PENDING;
    }

    public boolean isAuthPending() {
        return this.status == ConnectionStatus.CONNECTED_AUTH_PENDING;
    }

    public void onConnectedAwaitingAuth() {
        Z7Logger.info("ConnectionStatus", "Connected to relay, waiting authorization");
        this.status = ConnectionStatus.CONNECTED_AUTH_PENDING;
    }

    public void onAuthorized() {
        Z7Logger.info("ConnectionStatus", "Relay server authorized, verifying MSISDN");
        this.status = ConnectionStatus.CONNECTED_VALIDATION_PENDING;
    }

    public void onValidated() {
        Z7Logger.info("ConnectionStatus", "MSISDN validation finished");
        setConnected();
    }

    public void onDisconnected() {
        // Listeners get onDisconnected even if the status was already NOT_CONNECTED.
        this.status = ConnectionStatus.NOT_CONNECTED;
        notifyDisconnected();
    }

    private void setConnected() {
        // Guard so a repeated onValidated neither notifies nor flushes twice.
        if (this.status != ConnectionStatus.CONNECTED) {
            this.status = ConnectionStatus.CONNECTED;
            notifyConnected();
            // Held messages are sent only after listeners have seen onConnected.
            flushMessages();
        }
    }

    @Override
    public String toString() {
        return this.status.toString();
    }

    /**
     * Adding under the lock before flushing keeps order: earlier held messages are sent before
     * this one. Subclasses whose isConnected is always true flush on every call.
     */
    public void queueMessage(Message msg) {
        synchronized (this.pendingMessages) {
            this.pendingMessages.add(msg);
        }
        if (isConnected()) {
            flushMessages();
        }
    }

    private void flushMessages() {
        synchronized (this.pendingMessages) {
            Iterator iterator = this.pendingMessages.iterator();
            // Messages are sent while the lock is held, so a concurrent queueMessage waits until
            // the list is cleared.
            while (iterator.hasNext()) {
                ((Message) iterator.next()).sendToTarget();
            }
            this.pendingMessages.clear();
        }
    }
}
