package com.valrevio.Z7;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric's content resolver has no system content service, so ContentResolver's static sync
 * status listener calls fail; the engine registers one at its start. This shadow (named in
 * robolectric.properties) keeps the listeners, as the platform does, and hands back a handle.
 */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
    }
}
