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
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.contact.AppContext;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push from the engine's start: the ping binder that ServiceUris.pingUri binds answers the UI's
 * requests through the client's callbacks, and the push-ping handler that the client context
 * registers for content 284 hands pushed messages of registered services to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PushFromEngineTest extends WithEngine {

    private Application app;
    private EngineProcess.Connection ping;
    private ClientContext client;

    @After
    public void releaseAccounts() {
        EngineClient.release();
    }

    @Before
    public void startEngine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        client = EngineProcess.start(app);
        ping = EngineProcess.bind(app, ServiceUris.pingUri);
    }

    @Test
    public void pingBinderAnswersARegistrationWithoutServiceIdWithAFailureCallback() throws Exception {
        assertTrue(ping.binder instanceof PushNotificationsAdapter);
        final BlockingQueue<Bundle> callbacks = new ArrayBlockingQueue<>(4);
        AppContext engine = (AppContext) EngineProcess.part(ping.binder, "com.pelvitec.contact.AppContext");
        engine.getSystemSettings().register(new Z7ServiceCallbackStub() {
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
    public void pushedMessagesReachTheAppOnlyForRegisteredServices() throws Exception {
        Z7Account account = EngineClient.account(client, 284);
        PingTracker.register(app, "com.example.PUSHED", "key-1");

        // The handler that the client context registered for content 284.
        StreamHandler handler = client.getClientHost().getTransport().registerDefaultHandler((byte) 0, (short) 284, null);
        client.getClientHost().getTransport().registerDefaultHandler((byte) 0, (short) 284, handler);
        assertTrue(handler instanceof PushPingHandler);

        List<FeedEntry> messages = new ArrayList<>();
        messages.add(message("com.example.PUSHED", "key-1", "hello"));
        messages.add(message("com.example.OTHER", "key-2", "filtered"));
        FeedEntry list = new FeedEntry();
        list.put(ContactFields.PUSH_MESSAGE_LIST, messages);
        PacketHeader header = new PacketHeader((byte) 1, (byte) 0, 0, new TransportAddress(0, 1, (byte) 0),
                new TransportAddress(0, 0, (byte) account.accountId), (byte) 0);

        Result result = handler.processInput(Integer.valueOf(7), header, (short) 284, (short) 3,
                new ByteArrayInputStream(Serializer.serialize(list)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Result.SUCCESS, result);
        List<String> actions = new ArrayList<>();
        Intent pushed = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
            if ("com.example.PUSHED".equals(intent.getAction())) {
                pushed = intent;
            }
        }
        assertNotNull(actions.toString(), pushed);
        assertEquals("hello", pushed.getStringExtra("text_payload"));
        assertEquals("key-1", pushed.getStringExtra("service_key"));
        assertTrue("unregistered services are filtered out", !actions.contains("com.example.OTHER"));

        header = new PacketHeader((byte) 1, (byte) 0, 0, new TransportAddress(0, 1, (byte) 0),
                new TransportAddress(0, 0, (byte) 99), (byte) 0);
        assertEquals("no such account", Result.FAILURE, handler.processInput(Integer.valueOf(8), header,
                (short) 284, (short) 3, new ByteArrayInputStream(Serializer.serialize(list))));
    }

    private static FeedEntry message(String serviceId, String key, String text) {
        FeedEntry entry = new FeedEntry();
        entry.put(ContactFields.SERVICE_DESCRIPTOR, serviceId);
        entry.put(ContactFields.SERVICE_KEY, key);
        entry.put(ContactFields.TEXT_PAYLOAD, text);
        return entry;
    }
}
