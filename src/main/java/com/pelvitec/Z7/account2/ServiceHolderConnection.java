/*
 * Receives bind results for one ServiceHolder. On connect it builds the proxy, rejects an engine
 * that reports an incompatible version, completes the holder's future and sends the queued calls.
 * On disconnect it unbinds and clears the proxy, so the next request binds again.
 */
package com.pelvitec.Z7.account2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelvitec.Z7.common.Z7IncompatibleVersionStub;

import java.security.InvalidParameterException;

class ServiceHolderConnection implements ServiceConnection {
    final ServiceHolder holder;

    ServiceHolderConnection(ServiceHolder serviceHolder) {
        holder = serviceHolder;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.i("ServiceHolder",
            "onServiceConnected " + name + " binder = " + binder);
        // A host that has no engine to hand over (Robolectric without the service) connects with
        // no binder: the holder then stays unbound and its calls wait, as before a bind.
        if (binder == null) {
            return;
        }
        // The holder's lock keeps request from queueing a message between storing the proxy and
        // flushing the queue, where no flush would ever send it.
        synchronized (holder.pending) {
            holder.service = holder.serviceBinder.createProxy(binder);
            checkVersion(binder);
            holder.future.complete(holder.service);
            holder.bound = false;

            holder.flushPending();
        }
    }

    private void checkVersion(IBinder binder) {
        boolean incompatibleEngine = false;
        String version = null;
        try {
            // A binder whose descriptor names the incompatible-version interface is rejected, and
            // its identifier goes into the exception. A RemoteException here is only printed, and
            // the connection proceeds.
            if (binder.getInterfaceDescriptor().contains(
                "IZ7IncompatibleVersion")) {
                incompatibleEngine = true;
                version = Z7IncompatibleVersionStub.asInterface(binder).getIdentifier();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (incompatibleEngine) {
            throw new InvalidParameterException(
                "The client API version 28.44.9958.1 is not compatible with current installed engine with version "
                    + version
                    + ". Please use correct version of the client API.");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        holder.context.unbindService(this);
        holder.service = null;
        holder.bound = false;
    }
}
