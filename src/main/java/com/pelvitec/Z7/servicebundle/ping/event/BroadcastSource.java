/*
 * Fans out broadcasts matching one IntentFilter to a set of BundleListener objects. The receiver
 * is registered with the Context as soon as the source is built, with an optional sender
 * permission. It is unregistered when the last listener is removed, and adding a listener
 * afterwards registers it again. The registered flag tracks that state so register and unregister
 * calls stay paired, and all listener methods synchronize on the source.
 */
package com.pelvitec.Z7.servicebundle.ping.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pelvitec.Z7.servicebundle.ping.modules.BundleListener;
import com.pelvitec.Z7.servicebundle.ping.modules.BundleSource;

import java.util.ArrayList;
import java.util.Iterator;

public class BroadcastSource implements BundleSource {

    /**
     * Raw list of BundleListener objects in insertion order; addListener keeps each listener in it
     * at most once.
     */
    ArrayList listeners = new ArrayList();

    Context context;
    IntentFilter filter;
    String permission;
    boolean registered;
    BroadcastReceiver receiver = new BroadcastSourceReceiver(this);

    /**
     * A null permission registers with no sender requirement; otherwise only broadcasters holding
     * that permission reach the receiver. No Handler is passed, so delivery happens on the main
     * thread.
     */
    public BroadcastSource(IntentFilter filter, Context context, String permission) {
        this.filter = filter;
        this.context = context;
        this.permission = permission;
        if (permission == null) {
            this.context.registerReceiver(receiver, this.filter);
        }
        else {
            this.context.registerReceiver(receiver, this.filter, permission, null);
        }
        registered = true;
    }

    private void register() {
        if (permission == null) {
            context.registerReceiver(receiver, filter);
        }
        else {
            context.registerReceiver(receiver, filter, permission, null);
        }
        registered = true;
    }

    /**
     * Calls each listener in insertion order with the same bundle, on the caller's thread, while
     * holding the source lock.
     */
    public synchronized void dispatch(Bundle bundle) {

        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {
            BundleListener listener = (BundleListener) iterator.next();

            listener.onBundle(bundle);
        }
    }

    public synchronized void addListener(BundleListener listener) {
        if (!registered) {
            register();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(BundleListener listener) {
        listeners.remove(listener);
        // Removing the last listener unregisters the receiver; the registered check stops a second
        // removal on an empty list from unregistering twice.
        if (registered && listeners.isEmpty()) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

}
