/*
 * Holds one engine service connection and queues calls until it is up. request wraps a
 * RemoteCallback in a ServiceCallTask message. It sends the message at once when connected, or
 * else queues it and starts a bind. ServiceHolderConnection then stores the proxy, completes the
 * future and flushes the queue. getService instead blocks on the future. The pending list also
 * serves as the lock for service and bound.
 */
package com.pelvitec.Z7.account2;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.common.f.FutureResult;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class ServiceHolder {
    protected Object service;
    FutureResult future;
    final Context context;
    final ServiceBinder serviceBinder;
    /**
     * True only while a bind is in progress. It is cleared on connect and on disconnect, so the
     * next call binds again.
     */
    boolean bound;
    ArrayList pending = new ArrayList();

    private final ServiceConnection connection = new ServiceHolderConnection(
        this);

    public ServiceHolder(Context ctx, ServiceBinder binder) {
        context = ctx;
        serviceBinder = binder;
    }

    /**
     * Returns the proxy at once when connected. Otherwise it starts a bind if none is in
     * progress and waits on the future until onServiceConnected completes it.
     */
    public Object getService() {
        if (service != null) {
            return service;
        }
        // Blocks the caller until onServiceConnected completes the future. Android delivers that
        // callback on the main thread, so this wait has to run on another thread.
        if (future == null || bound == false) {
            queue(null);
        }
        Object result = null;

        try {
            result = future.get();
        } catch (Exception e) {
            // If the wait fails, whatever proxy is stored is returned, and that may be null.
            result = service;
            Z7Logger.warning("ServiceHolder", "Error with futures", e);
        }

        return result;
    }

    public boolean isConnected() {
        synchronized (pending) {
            return service != null;
        }
    }

    final void flushPending() {
        synchronized (pending) {
            Iterator i = pending.iterator();
            while (i.hasNext())
                ((Message) i.next()).sendToTarget();
            pending.clear();
        }
    }

    public void unbind() {
        synchronized (pending) {
            context.unbindService(connection);
            service = null;
            bound = false;
        }
    }

    public void request(Handler handler, RemoteCallback callback) {
        Message msg = createMessage(handler, callback);

        synchronized (pending) {
            if (isConnected()) {
                msg.sendToTarget();
            } else {
                queue(msg);
            }
        }
    }

    private void queue(Message message) {
        synchronized (pending) {
            if (message != null) {
                pending.add(message);
            }
            if (bound == false) {
                connect();
            }
        }
    }

    private void connect() {
        bound = true;
        future = new FutureResult();
        serviceBinder.bind(connection);
    }

    private Message createMessage(Handler handler, RemoteCallback callback) {
        // The Runnable becomes the message callback, so the target handler runs the
        // ServiceCallTask on its own thread.
        Message message = Message.obtain(handler, new ServiceCallTask(this,
            callback, handler));
        return message;
    }
}
