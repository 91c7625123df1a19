/*
 * Runs push registration for one account as a sync store. registerPush and unregisterPush first
 * check PingTracker's persisted state and refuse duplicates or unknown registrations with a
 * failure callback. Otherwise they queue an SDTask whose PingRegistrationListener finishes the
 * work and reports back. Each accepted task also gets a timeout task submitted with 30000L.
 * Callbacks are built by PushCallbacks and sent through the session's engine bridge to the
 * session's client.
 */
package com.pelvitec.Z7.service.push;

import android.content.Context;
import android.os.Bundle;

import com.pelvitec.Z7.service.CommonAdapter;
import com.pelvitec.Z7.service.account.AccountDataCache;
import com.pelvitec.Z7.service.account.SyncStoreBase;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.PnCallbackCode;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;

import java.util.logging.Level;

/**
 * Manages Push Notifications Registrations / Unregistrations.
 */
public class PushPingService extends SyncStoreBase {

    /**
     * Taken from the session at construction; PingRegistrationListener reads it to update
     * PingTracker.
     */
    final Context context; 
    
    public PushPingService(ClientContext connection, AccountDataCache account) {
        super (connection, account.getAccount(), (short) 284);
        context = super.syncSession.getContext();
    }

    /**
     * Dispatches a ping registration request for asynchronous processing. 
     */
    public synchronized void registerPush(FeedEntry entry) {
        PnCallbackCode callbackCode = PnCallbackCode.PN_CALLBACK_PUSH_REGISTER;
        String serviceId  = entry.getString(20);
        String serviceKey = entry.getString(15);


        
        // A service that is already tracked is refused with the default failure rather than
        // registered again. The check and the dispatch both run under this object's lock.
        if(PingTracker.isRegistered(context, serviceId, serviceKey)) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7ClientPingService", serviceId
                        + " already registered");
            }
            sendCallback(callbackCode, entry, Result.FAILURE, PushCallbacks.defaultResult);
        } else {
            dispatchRequest(SdTaskType.PING_REGISTER, PnCallbackCode.PN_CALLBACK_PUSH_REGISTER, entry);
        }
    }


    /**
     * Dispatches a ping unregistration request for asynchronous processing.
     */
    public synchronized void unregisterPush(FeedEntry entry) {
        PnCallbackCode callbackCode = PnCallbackCode.PN_CALLBACK_PUSH_UNREGISTER;
        String serviceId = entry.getString(20);
        String serviceKey = entry.getString(15);
            
        // Unregistering an id and key that PingTracker does not hold fails the same way, without
        // queuing a task.
        if(!PingTracker.isRegistered(context, serviceId, serviceKey)) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "Z7ClientPingService", "[" + serviceId
                        + "] already unregistered");
             }
            sendCallback(callbackCode, entry, Result.FAILURE, PushCallbacks.defaultResult); 
        } else {
            dispatchRequest(SdTaskType.PING_UNREGISTER, callbackCode, entry);
        }
    }
    
    private synchronized void dispatchRequest(SdTaskType requestType, PnCallbackCode callbackCode, FeedEntry entry) {
        SDTask task = createRequest(requestType, entry);
        // If the task manager refuses the task, the caller gets a failure callback and no timeout
        // is scheduled. Only accepted tasks get a timeout, which references the task's id.
        if (!syncSession.getTaskManager().enqueue(task)) {
            sendCallback(callbackCode, entry, Result.FAILURE, PushCallbacks.registerResult);
        } else {
            scheduleTimeout(task.getId());
        }
    }

    private synchronized SDTask createRequest(SdTaskType requestType, FeedEntry entry) {
        int priority = entry.getInt(10, 6);
        
        SDTask task = new SDTask(requestType, folder);
        // The request entry is stored under key 1, where PingRegistrationListener reads it back.
        // The listener receives this service so it can update tracking and send the callback.
        task.setEntryValue(1, entry);
        task.setFlags(3);
        task.setCallback(new PingRegistrationListener(this, requestType));
        return task;
    }
    
    private void scheduleTimeout(int referenceId) {
        // schedule timeout task
        SDTask timeoutTask = new SDTask(SdTaskType.TIMEOUT, null);
        timeoutTask.setReferenceId(referenceId);
        syncSession.getTaskManager().submitAt(timeoutTask, 30000L);
    }
    
    /**
     * Unpacks buildCallbackArgs by index, as PushNotificationsAdapter does, but sends the result
     * through this session's engine bridge to its client id.
     */
    public void sendCallback(PnCallbackCode callbackCode, FeedEntry entry, 
                             Result result, Failure failure) {
        
        Object[] retValues = PushCallbacks.buildCallbackArgs(callbackCode, 
                                                             entry, result, 
                                                             failure);
        
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "Z7ClientPingService", 
                         (String)retValues[3]);
        }
        
        final Bundle bundle = syncSession.getEngineBridge().createBundle(
                                 ((Integer)retValues[0]).intValue(),
                                 ((Integer)retValues[1]).intValue(), 0, null, 
                                 (Bundle)retValues[2]);
        syncSession.getEngineBridge().send(bundle, syncSession.getClientId());
    }
    
}
