package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.pelvitec.Z7.app.tracking.GoogleAnalyticsService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's account and mail broadcasts reach the analytics service and the timescape feed. */
@RunWith(RobolectricTestRunner.class)
public class EngineBroadcastListenersTest {

    /** Delivers the broadcast to the receivers that the manifest declares for it. */
    private static void broadcast(Application app, Intent intent) throws Exception {
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, new Intent(intent));
        }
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

        broadcast(app, new Intent("com.valrevio.Z7.EMAIL_RECEIVED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(n -> Uri.parse("content://com.valrevio.Z7.provider.timescape/emails").equals(n.uri)));
    }
}
