/*
 * Binds lazily to a remote Android service through a ServiceSource and hands out the typed
 * interface that the source builds from the binder. There are two ways in: getService waits on a
 * FutureResponse that each bind creates and that onServiceConnected fills, while runConnected
 * posts a Message to a Handler at once if connected, or else queues it and starts a bind so the
 * queue is flushed on connection. The mQueue list is also the monitor guarding m_service,
 * isWaitingForBind and the queue itself. A disconnect unbinds and clears the state, so the next
 * call starts a new bind.
 */
package com.pelvitec.Z7.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.pelvitec.Z7.common.IZ7IncompatibleVersion;
import com.pelvitec.Z7.common.util.FutureResponse;
import com.pelvitec.Z7.shared.Z7Logger;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Allows to operate on remote service awaiting for connection and blocking operation in case of any exceptions and
 * returning result
 */
public class ServiceHolder<T> {

    private static final String TAG = "ServiceHolder";

    private final Context m_context;

    private final ServiceSource<T> factory;

    protected T m_service;

    /**
     * Holds messages posted while no service is bound; they are sent in insertion order once
     * connected.
     */
    ArrayList<Message> mQueue = new ArrayList<Message>();

    /**
     * Set by bind() and cleared on connect, disconnect or unbind; while true, further callers join
     * the pending bind instead of binding again.
     */
    private boolean isWaitingForBind;

    public ServiceHolder(Context context, ServiceSource<T> factory) {
        this.m_context = context;
        this.factory = factory;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i(TAG, "onServiceConnected " + className + " binder = " + binder);
            synchronized (mQueue) {
                // The interface is stored and the version checked before the future is completed,
                // so waiters never see an incompatible service; if the check throws, the remaining
                // steps here do not run.
                m_service = factory.create(binder);
                checkAPIVersion(binder);
                m_serviceStartupRequest.setResult(m_service);
                isWaitingForBind = false;
                emptyWaitingQueue();
            }
        }

        // A RemoteException from getInterfaceDescriptor leaves the flag false, so nothing is
        // thrown; one from buildVersion after the match still throws, with "null" as the version
        // in the message.
        private void checkAPIVersion(IBinder binder) {
            boolean isIncompatibleVersion = false;
            String version = null;

            try {
                if(binder.getInterfaceDescriptor().contains("IZ7IncompatibleVersion")) {
                    isIncompatibleVersion = true;
                    IZ7IncompatibleVersion service =
                            IZ7IncompatibleVersion.Stub.asInterface(binder);
                    version = service.buildVersion();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if(isIncompatibleVersion) {
                throw new InvalidParameterException("The client API version 28.44.9150.1 is not " +
                        "compatible with current installed engine with version " + version +
                        ". Please use correct version of the client API.");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Unbinds itself so that getService and runConnected can start a fresh bind; the old
            // startup future is replaced only by that next bind.
            m_context.unbindService(this);
            m_service = null;
            isWaitingForBind = false;
        }
    };

    /**
     * A new instance is created by every bind(), and getService waits on whichever one is current
     * when it reads the field.
     */
    private FutureResponse<T> m_serviceStartupRequest;

    public T getService() {
        T service;

        // Lock-free fast path: a non-null m_service is returned without touching mQueue.
        if(m_service != null) {
            service = m_service;
        } else {
            // A bind is started when none is in progress. Calls wait on the request the last
            // bind created.
            synchronized (mQueue) {
                if(m_service == null && !isWaitingForBind) {
                    start(null);
                }
            }

            try {
                // If waiting fails, the call falls back to m_service, which can still be null.
                service = m_serviceStartupRequest.get();
            } catch (Exception e) {
                Z7Logger.w(TAG, "Error with futures", e);
                service = m_service;
            }
        }

        return service;
    }

    public boolean isConnected() {
        synchronized (mQueue) {
            return m_service != null;
        }
    }

    /**
     * Thread safe call to empty waiting queue that is initialized before service binding and executed after in
     * context of service.
     */
    private void emptyWaitingQueue() {
        // Already called with the lock held from onServiceConnected; the monitor is reentrant, so
        // the nested synchronized does not deadlock.
        synchronized (mQueue) {
            for (final Message msg : mQueue) {
                msg.sendToTarget();
            }
            mQueue.clear();
        }
    }

    public void unbind() {
        synchronized (mQueue) {
            m_context.unbindService(mConnection);
            m_service = null;
            isWaitingForBind = false;
        }
    }

    /**
     * The message is built outside the lock; inside it, a connected holder sends it immediately
     * and a disconnected one queues it and binds if needed.
     */
    public void runConnected(Handler handler, final UsingRemote<T> usingRemote) {
        Message message = createExecutableMessage(handler, usingRemote);

        synchronized (mQueue) {
            if(isConnected()) {
                message.sendToTarget();
            } else {
                start(message);
            }
        }
    }

    /**
     * A null message, passed by getService, only triggers a bind without queueing anything.
     */
    private void start(Message message) {
        synchronized (mQueue) {
            if(message != null) {
                mQueue.add(message);
            }

            if(!isWaitingForBind) {
                bind();
            }
        }
    }

    /**
     * Called only from thread already holding mQueue lock
     */
    private void bind() {
        // The flag and new future are set before factory.start, so a caller arriving during the
        // bind waits on this future instead of binding again.
        isWaitingForBind = true;
        m_serviceStartupRequest = new FutureResponse<T>();
        this.factory.start(mConnection);
    }

    private Message createExecutableMessage(final Handler handler, final UsingRemote<T> usingRemote) {
        // Message.obtain with a Runnable makes the Handler run it as the message callback on the
        // handler's own thread.
        return Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                try {
                    // m_service is read when the message runs, not when it was created. If it is
                    // gone by then, the call waits for the next connection. A
                    // RemoteException is only logged; other exceptions reach the handler's thread.
                    T service = m_service;
                    if(service == null) {
                        runConnected(handler, usingRemote);
                        return;
                    }
                    usingRemote.use(service);
                } catch (RemoteException re) {
                    Z7Logger.e(TAG, "Error executing remote service", re);
                }
            }
        });
    }
}
