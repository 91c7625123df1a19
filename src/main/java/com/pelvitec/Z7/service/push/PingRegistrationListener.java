/*
 * Completes a queued ping register or unregister task for PushPingService. On success it updates
 * the registrations persisted in PingTracker and opens or closes the folder connection. Every
 * outcome is reported back through the owner's sendCallback.
 */
package com.pelvitec.Z7.service.push;

import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.PnCallbackCode;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;

class PingRegistrationListener implements SearchListener {
    final PushPingService owner;
    final SdTaskType      requestType;
    
    PingRegistrationListener(PushPingService ownerDevice, 
                              SdTaskType requestType) {
        owner             = ownerDevice;
        this.requestType  = requestType;
    }

    @Override
    public void onSearchResult(SDTask task, Result status) {
        PnCallbackCode callbackCode;
        
        // The task carries the original request entry under key 1, where
        // PushPingService.createRequest stores it; tags 20 and 15 of that entry identify the
        // registration.
        FeedEntry entry = (FeedEntry) task.getEntryValue(1);        
        String serviceId = entry.getString(20);
        String serviceKey = entry.getString(15);

        if (requestType.equals(SdTaskType.PING_REGISTER)) {
            callbackCode = PnCallbackCode.PN_CALLBACK_PUSH_REGISTER;
        } else {
            callbackCode = PnCallbackCode.PN_CALLBACK_PUSH_UNREGISTER;
        }
        
        Failure failure = null;
        
        // On error, a Failure stored under key 10009 is passed on if one is present. Otherwise
        // failure stays null and PushCallbacks substitutes its default error.
        if (Result.isError(status)) {
            Object value = task.getEntryValue(10009);
            if (value != null && value instanceof Failure) {
                failure = (Failure) value;
            } else {
                failure = null; 
            }
            
        } else {
            if (callbackCode == PnCallbackCode.PN_CALLBACK_PUSH_REGISTER) {
                PingTracker.register(owner.context, serviceId, serviceKey);
                owner.getFolder().getConnection().connect();
            } else {
               PingTracker.unregister(owner.context, serviceId, serviceKey);
               // The connection is dropped only once the last registration is gone; removing one
               // of two registrations keeps it open.
               if (PingTracker.countRegistrations(owner.context) == 0) {
                   owner.getFolder().getConnection().disconnect(true);
               }
            }
          }
        
        owner.sendCallback(callbackCode, entry, status, failure);
    
    }
  }
