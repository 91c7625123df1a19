package com.pelvitec.Z7.service.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.Z7ServiceCallbackStub;
import com.pelvitec.Z7.common.ping.PingApiStub;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.contact.AppContext;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.relay.RelayStandIn;

/**
 * Push from the engine's start: the ping binder that ServiceUris.pingUri binds answers the UI's
 * requests through the client's callbacks; an app's first registration makes the engine's push
 * account at the relay's push connector (PushAccountCreator), and what the relay pushes for the
 * key reaches the app as its broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class PushFromEngineTest extends WithEngine {

    private Application app;
    private EngineProcess.Connection ping;
    private ClientContext client;

    private final RelayStandIn relay = new RelayStandIn();

    @After
    public void releaseAccounts() {
        relay.stop();
        EngineClient.release();
    }

    @Before
    public void startEngine() throws Exception {
        relay.start(0);
        app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        client = EngineProcess.start(app);
        ping = EngineProcess.bind(app, ServiceUris.pingUri);
    }

    @Test
    public void pingBinderAnswersARegistrationWithoutServiceIdWithAFailureCallback() throws Exception {
        assertTrue(ping.binder instanceof PushNotificationsAdapter);
        final BlockingQueue<Bundle> callbacks = new ArrayBlockingQueue<>(4);
        AppContext engine = (AppContext) EngineProcess.part(ping.binder, "com.pelvitec.contact.AppContext");
        engine.getCallbackSender().register(new Z7ServiceCallbackStub() {
            public void deliverBundle(Bundle data) {
                callbacks.add(data);
            }

            public void registerCallback(Z7ServiceCallback filter) {
            }
        }, null, client.getClientId());

        EngineProcess.onUiThread(app,
                () -> PingApiStub.asInterface(ping.binder).sendPingWithExtra("", "key-1", "cb", "payload", "1"));
        Bundle answer = null;
        for (int i = 0; i < 50 && answer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            answer = callbacks.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull("the UI's client gets the register callback", answer);
        assertEquals(450, answer.getInt("event-id"));
        assertEquals("failure", 5, answer.getInt("result"));
        assertEquals("key-1", answer.getString("service_key"));
        assertTrue(answer.containsKey("err_code"));
    }

    @Test
    public void aPushOfTheRelayForAKeyRegisteredThroughThePingBinderReachesTheApp() throws Exception {
        EngineClient.useRelay(app, client, relay);
        // The app's first registration: the engine makes its push account at the relay's push connector.
        EngineProcess.onUiThread(app,
                () -> PingApiStub.asInterface(ping.binder).sendPingWithExtra("com.example.PUSHED", "key-1", "cb", "", "1"));
        assertTrue("the relay holds the key", EngineProcess.await(EngineClient.clockMoves(() -> relay.push("key-1", "hello")), 15));

        Intent[] pushed = {null};
        assertTrue("pushed to the app", EngineProcess.await(EngineClient.clockMoves(() -> {
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if ("com.example.PUSHED".equals(intent.getAction())) {
                    pushed[0] = intent;
                }
            }
            return pushed[0] != null;
        }), 15));
        assertEquals("hello", pushed[0].getStringExtra("text_payload"));
        assertEquals("key-1", pushed[0].getStringExtra("service_key"));
    }
}
