package com.pelvitec.Z7.service.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.provisioning.MigratedAccountInfo;
import com.pelvitec.Z7.common.provisioning.MigrationInfoCallbackStub;
import com.pelvitec.Z7.common.provisioning.MigrationInfoResponse;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.relay.RelayStandIn;

/**
 * Migration info from the engine's start: a client asks the common binder which accounts an
 * older client of the device used, the engine asks the relay's provisioning content, and the
 * parsed accounts come back through the client's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationInfoFromRelayTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();

    @After
    public void stop() {
        relay.stop();
    }

    @Test
    public void migratedAccountsOfTheDeviceReachTheCallback() throws Exception {
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        ClientContext client = EngineProcess.start(app);
        IZ7Common common = (IZ7Common) EngineProcess.bind(app, ServiceUris.commonUri).binder;
        assertTrue("settings pushed", EngineProcess.useRelay(app, client, relay.getPort(), 8));
        client.getConnectionManager().acquireConnection();
        assertTrue("registered", EngineProcess.await(() -> client.getConnectionManager().isConnected(), 8));

        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(2);
        MigrationInfoCallbackStub callback = new MigrationInfoCallbackStub() {
            public void onResult(MigrationInfoResponse result) {
                answers.add(result);
            }

            public void onError(ErrorResult error) {
                answers.add(error);
            }
        };
        EngineProcess.onUiThread(app, () -> common.registerListener("imei-1", "imsi-1", callback));

        Object answer = null;
        for (int i = 0; i < 80 && answer == null; i++) {
            // The adapter submits its request 100 ms later: the engine's clock moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            answer = answers.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull("the callback is answered", answer);
        assertTrue(String.valueOf(answer), answer instanceof MigrationInfoResponse);
        assertEquals(1, ((MigrationInfoResponse) answer).getAccounts().size());
        MigratedAccountInfo account = (MigratedAccountInfo) ((MigrationInfoResponse) answer).getAccounts().get(0);
        assertEquals("jane@acme.example", field(account, "email"));
        assertEquals("jane", field(account, "username"));
        assertEquals("imap.acme.example", field(account, "incomingServer"));
        assertEquals("smtp.acme.example", field(account, "outgoingServer"));
    }

    /** A field of the parsed account (the class has no getters: the client reads its parcel). */
    private static Object field(MigratedAccountInfo account, String name) throws Exception {
        Field field = MigratedAccountInfo.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(account);
    }

}
