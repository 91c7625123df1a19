package com.pelvitec.Z7.account2;

import android.os.RemoteException;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Hands the holder's current proxy to the callback on the handler thread. A RemoteException is
 * logged, not rethrown.
 */
class ServiceCallTask implements Runnable {
    final ServiceHolder holder;
    final RemoteCallback callback;

    ServiceCallTask(ServiceHolder provider, RemoteCallback callback) {
        this.holder = provider;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // Reads service when it runs, so a disconnect in between leaves the callback with
            // null.
            callback.onResult(holder.service);
        } catch (RemoteException e) {
            Z7Logger.severe("ServiceHolder", "Error executing remote service",
                e);
        }
    }

}
