/*
 * Gives the contact code one access point to the service context. Most getters hand back the
 * ContactServiceContext's objects, and the Android Handler passed in at construction is returned
 * as is. The class also issues account ids through an AccountIdCounter and sends SMS text through
 * the platform SmsManager. It keeps one PersistentStore per store name, creating each on first
 * request and sharing it across threads.
 */
package com.pelvitec.contact;

import android.content.Context;
import android.os.Handler;
import android.telephony.SmsManager;

import com.pelvitec.Z7.common.alarm.AlarmRegistrar;
import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.ConfigFactory;
import com.pelvitec.Z7.service.IntentSender;
import com.pelvitec.Z7.service.WakeLock;
import com.pelvitec.Z7.service.account.PersistenceStore;
import com.pelvitec.Z7.service.account.PersistentStore;
import com.pelvitec.Z7.service.accountid.AccountIdCounter;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.inactivity.InactivityHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

public class AppContext {
    private ContactServiceContext serviceContext;
    /**
     * Maps store names to PersistentStore instances; every read and write holds this map's
     * monitor.
     */
    protected HashMap stores;
    private final Handler handler;
    private AccountIdCounter accountIdCounter;

    public AppContext(ContactServiceContext context, Handler handler) {
        this.stores = new HashMap();
        serviceContext = context;
        this.handler = handler;
        // The counter is built once from the Android Context, so every nextAccountId call draws
        // from the same sequence.
        accountIdCounter = new AccountIdCounter(this.serviceContext.getContext());
    }

    public int nextAccountId() {
        return accountIdCounter.nextId();
    }

    public Context getContext() {
        return serviceContext.getContext();
    }

    public ConfigFactory getConfigFactory() {
        return serviceContext.getConfigFactory();
    }

    /** The callback handler that sends callbacks to the clients. */
    public CallbackHandler getCallbackSender() {
        return serviceContext.getCallbackHandler();
    }

    public IntentSender getIntentSender() {
        return serviceContext.getIntentSender();
    }

    public AlarmRegistrar getAlarmRegistrar() {
        return serviceContext.getAlarmRegistrar();
    }

    public InactivityHandler getInactivityHandler() {
        return serviceContext.getInactivityHandler();
    }

    public Handler getHandler() {
        return handler;
    }

    public WakeLock getWakeLock() {
        return this.serviceContext.getWakeLock();
    }

    /**
     * divideMessage splits the text into SMS-sized parts: one part is sent as a plain message,
     * several as one multipart message. No sent or delivery intents are passed, and the method
     * returns true whatever the send does.
     */
    public boolean sendSms(String contact, String text) {
        SmsManager sm = SmsManager.getDefault();
        ArrayList<String> parts = sm.divideMessage(text);
        if (parts.size() == 1) {
            sm.sendTextMessage(contact, null, text, null, null);
        } else {
            sm.sendMultipartTextMessage(contact, null, parts, null, null);
        }
        return true;
    }

    /**
     * Lookup and creation happen under one lock, so two threads asking for the same sid and
     * clientId receive the same store; the key comes from PersistentStore.storeName.
     */
    public PersistentStore getStore(int sid, int clientId) {
        String storeName = PersistentStore.storeName(sid, clientId);
        PersistentStore store = null;
        synchronized (this.stores) {
            store = (PersistentStore) this.stores.get(storeName);
            if (store == null) {
                store = new PersistenceStore(this.serviceContext.getContext(), sid, clientId);
                this.stores.put(storeName, store);
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "SystemContext", new StringBuilder().append("Store created and added.").append(storeName).toString());
                }
            }
        }
        return store;
    }
}
