/*
 * Turns change notifications for a content URI and its descendants into calls on registered
 * BundleListener objects, always passing a null bundle. The observer is registered in the
 * constructor and dropped when the last listener leaves. The next addListener registers it again,
 * with the registered flag keeping those calls paired.
 */
package com.pelvitec.Z7.servicebundle.ping.event;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.servicebundle.ping.modules.BundleListener;
import com.pelvitec.Z7.servicebundle.ping.modules.BundleSource;

import java.util.ArrayList;
import java.util.Iterator;

public class ContentSource implements BundleSource {
    Context context;
    ArrayList listeners;
    Uri uri;

    ContentObserver observer;
    boolean registered;

    /**
     * Field initializers run before the constructor body, so this Handler exists when the observer
     * is made. The Handler is bound to the Looper of the constructing thread, and the observer's
     * onChange calls arrive on that thread.
     */
    Handler handler = new Handler();

    public ContentSource(Uri uri, Context context) {
        observer = new ContentChangeObserver(this, handler);

        this.context = context;
        this.uri = uri;
        this.context.getContentResolver().registerContentObserver(this.uri,
                true,
                observer);
        registered = true;
        listeners = new ArrayList();
    }

    /**
     * The argument is ignored, and each listener receives null in insertion order while the source
     * lock is held.
     */
    public synchronized void dispatch(Bundle unused) {

        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {
            BundleListener listener = (BundleListener) iterator.next();

            listener.onBundle(null);
        }
    }

    public synchronized void addListener(BundleListener listener) {
        if (!registered) {
            context.getContentResolver().registerContentObserver(uri, true, observer);
            registered = true;
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(BundleListener listener) {
        listeners.remove(listener);
        if (registered && listeners.isEmpty()) {
            context.getContentResolver().unregisterContentObserver(observer);
            registered = false;
        }
    }

}
