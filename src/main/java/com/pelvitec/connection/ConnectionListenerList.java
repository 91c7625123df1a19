/*
 * Fans connect and disconnect events out to listeners, with a single override. While callback is
 * set it alone is notified and the list is skipped; setting it back to null restores the list.
 * CallHomeController uses this to divert events during a call home.
 */
package com.pelvitec.connection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionListenerList {
    private final List listeners;
    private ConnectionListener callback;

    public ConnectionListenerList() {
        this.listeners = new ArrayList();
    }

    /**
     * No duplicate check and no removal: a listener added twice is notified twice and stays for
     * good.
     */
    public final void addListener(ConnectionListener listener) {
        this.listeners.add(listener);
    }

    protected final void notifyConnected() {
        if (this.callback != null) {
            this.callback.onConnected();
            return;
        }
        // Listeners run in the order added; one that calls addListener during this loop makes the
        // iterator throw ConcurrentModificationException.
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            ((ConnectionListener) iterator.next()).onConnected();
        }
    }

    protected final void notifyDisconnected() {
        if (this.callback != null) {
            this.callback.onDisconnected();
            return;
        }
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            ((ConnectionListener) iterator.next()).onDisconnected();
        }
    }

    public void setCallback(ConnectionListener callback) {
        this.callback = callback;
    }
}
