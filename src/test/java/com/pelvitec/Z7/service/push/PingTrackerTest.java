package com.pelvitec.Z7.service.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The registrations that the push handler filters incoming pushes by: a push passes only for a
 * registered service id with its own key.
 */
@RunWith(RobolectricTestRunner.class)
public class PingTrackerTest {

    @Test
    public void onlyTheRegisteredIdAndKeyPassUntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        PingTracker.register(context, "com.example.push", "key-1");
        PingTracker.register(context, "com.example.push", "key-1");
        assertEquals(1, PingTracker.countRegistrations(context));
        assertTrue(PingTracker.isRegistered(context, "com.example.push", "key-1"));
        assertFalse(PingTracker.isRegistered(context, "com.example.push", "key-2"));
        assertFalse(PingTracker.isRegistered(context, "com.example.other", "key-1"));

        PingTracker.unregister(context, "com.example.push", "key-1");
        assertFalse(PingTracker.isRegistered(context, "com.example.push", "key-1"));
        assertEquals(0, PingTracker.countRegistrations(context));
    }
}
