package com.pelvitec.Z7.app;

import com.valrevio.Z7.EngineProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.pelvitec.Z7.app.tracking.GoogleAnalyticsService;

import java.lang.reflect.Field;
import java.util.Map;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's account and mail broadcasts reach the analytics service, which tracks them, and
 * the timescape feed.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineBroadcastListenersTest {

    /** Delivers the broadcast to the receivers that the manifest declares for it. */
    private static void broadcast(Application app, Intent intent) throws Exception {
        EngineProcess.broadcast(app, intent);
    }

    @Test
    public void anAddedAccountIsTrackedAndNewMailRequeriesTimescape() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        broadcast(app, new Intent("com.valrevio.Z7.ACCOUNT_ADDED"));
        Intent tracked = null;
        for (Intent started = shadowOf(app).getNextStartedService(); started != null && tracked == null;
                started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent() != null
                    && GoogleAnalyticsService.class.getName().equals(started.getComponent().getClassName())) {
                tracked = started;
            }
        }
        assertEquals("com.valrevio.Z7.ACCOUNT_ADDED", tracked.getAction());
        // the service counts the accounts into the tracker's session and sends the event
        Robolectric.buildService(GoogleAnalyticsService.class, tracked).create().startCommand(0, 1);
        Field vars = GoogleAnalyticsTracker.class.getDeclaredField("customVars");
        vars.setAccessible(true);
        Map<?, ?> session = (Map<?, ?>) vars.get(GoogleAnalyticsTracker.getInstance());
        for (int i = 0; i < 50 && session.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("totalAccounts=0", session.get(1));

        broadcast(app, new Intent("com.valrevio.Z7.EMAIL_RECEIVED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(n -> Uri.parse("content://com.valrevio.Z7.provider.timescape/emails").equals(n.uri)));
    }
}
