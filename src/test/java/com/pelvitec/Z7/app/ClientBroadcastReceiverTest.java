package com.pelvitec.Z7.app;

import com.valrevio.Z7.EngineProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The engine's client broadcasts, through the receiver that the manifest declares: they go to the
 * handler service, a policy change to the policy screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientBroadcastReceiverTest {

    private static Intent nextServiceStart(ClientApplication app, Class<?> service) {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent() != null
                    && service.getName().equals(next.getComponent().getClassName()))
                return next;
        }
        return null;
    }

    /** Delivers the broadcast to the receivers that the manifest declares for it. */
    private static void deliver(ClientApplication app, Intent intent) throws Exception {
        EngineProcess.broadcast(app, intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void clientBroadcastsReachTheHandlerServiceAndPolicyChangesTheScreen() throws Exception {
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        deliver(app, new Intent("com.valrevio.Z7.ACCOUNT_ADDED").setPackage(app.getPackageName()));
        Intent handler = nextServiceStart(app, ClientBroadcastHandlerService.class);
        assertNotNull(handler);
        assertEquals("com.valrevio.Z7.ACCOUNT_ADDED", handler.getAction());

        // a policy change goes to the policy screen only
        deliver(app, new Intent("com.valrevio.Z7.POLICIES_CHANGED").setPackage(app.getPackageName())
                .putExtra("policy", 2));
        assertNull(nextServiceStart(app, ClientBroadcastHandlerService.class));
        Intent relay = shadowOf(app).getNextStartedActivity();
        assertEquals("com.valrevio.Z7.ACTION_POLICIES_CHANGED", relay.getAction());
        assertEquals(2, relay.getIntExtra("policy", 0));
    }
}
