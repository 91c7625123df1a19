/*
 * Runs one sync for one account and sync type, blocking the caller until completion is reported or
 * two minutes pass. runSync starts a handler thread and requests the primary service.
 * ServiceConnectedListener then registers SyncCallback and requests the secondary service, and
 * SyncRequestListener sends the request and sets requested. SyncCallback passes each event to
 * onCallbackEvent, which calls notifyWaiters on the matching sync-done event and so releases the
 * wait. All three listeners share this object's fields, and cleanup unregisters the callback when
 * still connected and unbinds both services.
 */
package com.pelvitec.Z7.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;

import com.pelvitec.Z7.account2.ApiServiceBinder;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.account2.CommonServiceBinder;
import com.pelvitec.Z7.account2.ServiceHolder;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.Z7ServiceCallbackStub;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

class SyncAdapterHelper 
{
    Context context;
    Handler handler;
    final Object lock = new Object();
    ServiceHolder primaryServiceConnection;
    ServiceHolder secondaryServiceConnection;
    final RemoteCallback syncRequestListener = new SyncRequestListener(this);
    private RemoteCallback connectionListener = new ServiceConnectedListener(this);
    final Z7ServiceCallbackStub serviceCallback = new SyncCallback(this);
    final int accountId;
    final int syncType;
    /**
     * When true, the callback is registered and the request is sent even if the service reports
     * itself not connected.
     */
    boolean forced;
    /** Set once the engine has taken the request; a sync-done from before it belongs to another sync. */
    volatile boolean requested;

    SyncAdapterHelper(Context context, int accountId, int syncType, boolean forced)
    {
        this.context = context;
        this.accountId = accountId;
        this.syncType = syncType;
        this.forced = forced;
        
        primaryServiceConnection = new ServiceHolder(context, new CommonServiceBinder(context));
        secondaryServiceConnection = new ServiceHolder(context, new ApiServiceBinder(context));
    }

    void runSync() 
    {
        HandlerThread thread = new HandlerThread("SyncAdapterHelper");
        try 
        {
            thread.start();
            this.handler = new Handler(thread.getLooper());

            synchronized(this.lock)
            {
                // The request is made while holding the lock. A listener on the handler thread
                // that calls notifyWaiters cannot take the lock until wait releases it, so a
                // wake-up sent early is not lost.
                this.primaryServiceConnection.request(this.handler, this.connectionListener);
                // Wait up to two minutes for the sync-done callback
                this.lock.wait(120000L);
            }
        } 
        catch (InterruptedException e) {}
        finally 
        {
            // getService is needed for the unregister call, so it is tried only while the primary
            // service is still bound.
            if (this.primaryServiceConnection.isConnected()) 
            {
                try 
                {
                    // IZ7Common.registerCallback(callback) is the service's unregister call
                    ((IZ7Common)this.primaryServiceConnection.getService()).registerCallback(this.serviceCallback);
                } 
                catch (RemoteException ex) 
                {
                    Z7Logger.warning("Z7SyncAdapter", "Could not unregister: " + ex.getMessage());
                }
            }

            // Both services are unbound and the thread is quit on every exit path, including
            // timeout and interrupt.
            this.secondaryServiceConnection.unbind();
            this.primaryServiceConnection.unbind();
            thread.quit();
        }
    }

    /**
     * Registration uses no filter, so every event arrives here. Other event types, other
     * accounts' completions and those that arrive before the request was made must not wake this
     * helper.
     */
    void onCallbackEvent(CallbackType type, int accountId)
    {
        // Example: with this.accountId 7, a sync-done event for account 7 wakes runSync only once
        // requested is true; events for account 8 are ignored.
        if ((type == CallbackType.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE) && (accountId == this.accountId) && this.requested)
        {
            Log.d("Z7SyncAdapter", "sync(" + this.syncType + ") done for account " + accountId);
            notifyWaiters();
        }
    }

    void notifyWaiters()
    {
        synchronized (this.lock) 
        {
            // Calling notifyAll with no waiter has no effect, so a late event after a timeout is
            // harmless to the finished run.
            this.lock.notifyAll();
        }
    }
}
