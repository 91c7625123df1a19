package com.pelvitec.Z7.account2;

import android.os.Handler;
import android.os.RemoteException;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Hands the holder's current proxy to the callback on the handler thread. A RemoteException is
 * logged, not rethrown.
 */
class ServiceCallTask implements Runnable {
    final ServiceHolder holder;
    final RemoteCallback callback;
    final Handler handler;

    ServiceCallTask(ServiceHolder provider, RemoteCallback callback, Handler handler) {
        this.holder = provider;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // Reads service when it runs. If a disconnect took it in between, the call waits for
            // the next connection.
            Object service = holder.service;
            if (service == null) {
                holder.request(handler, callback);
                return;
            }
            callback.onResult(service);
        } catch (RemoteException e) {
            Z7Logger.severe("ServiceHolder", "Error executing remote service",
                e);
        }
    }

}
