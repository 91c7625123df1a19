package com.valrevio.Z7;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric's content resolver has no system content service, so ContentResolver's static sync
 * status listener calls fail; the engine registers one at its start. This shadow (named in
 * robolectric.properties) keeps the listeners, as the platform does, hands back a handle, and
 * tells those that asked for it of a changed sync setting (SYNC_OBSERVER_TYPE_SETTINGS) as the
 * platform does: later, on a thread of their own (a binder thread), not inside the caller's call.
 * EngineProcess.newProcess drops the listeners of an earlier test's engine, as the platform drops
 * those of a process that died.
 */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {

    /** Each listener with the mask of the changes that it asked for. */
    private static final Map<SyncStatusObserver, Integer> listeners = new ConcurrentHashMap<>();
    private static final ExecutorService binder = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Binder:sync-status");
        thread.setDaemon(true);
        return thread;
    });

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        listeners.put(callback, mask);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        listeners.remove(handle);
    }

    @Implementation
    protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
        boolean changed = ShadowContentResolver.getSyncAutomatically(account, authority) != sync;
        ShadowContentResolver.setSyncAutomatically(account, authority, sync);
        settingsChanged(changed);
    }

    @Implementation
    protected static void setIsSyncable(Account account, String authority, int syncable) {
        boolean changed = ShadowContentResolver.getIsSyncable(account, authority) != syncable;
        ShadowContentResolver.setIsSyncable(account, authority, syncable);
        settingsChanged(changed);
    }

    @Implementation
    protected static void setMasterSyncAutomatically(boolean sync) {
        boolean changed = ShadowContentResolver.getMasterSyncAutomatically() != sync;
        ShadowContentResolver.setMasterSyncAutomatically(sync);
        settingsChanged(changed);
    }

    private static void settingsChanged(boolean changed) {
        if (!changed) {
            return;
        }
        int which = ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS;
        listeners.forEach((listener, mask) -> {
            if ((mask & which) != 0) {
                binder.execute(() -> listener.onStatusChanged(which));
            }
        });
    }

    /** The app's processes start again: the listeners that their engine added are gone. */
    static void processesGone() {
        listeners.clear();
    }
}
