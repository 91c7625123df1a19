package com.pelvitec.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.pelvitec.Z7.api.system.ConnectionSettings;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.attachment.AttachmentUploadManager;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.sync.SyncItemIdentifier;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.relay.RelayStandIn;

/**
 * An upload on the data transfer content from the engine: a queued outgoing mail's long body goes
 * to the relay as MailSyncDataStore starts it (AttachmentUploadManager.uploadMailBody), announced
 * (command 10), then in chunks (13) until the relay holds all of it.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayUploadTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();
    private ClientContext client;

    /** The accounts this test made leave the client, and the relay stops. */
    @After
    public void stop() {
        if (client != null) {
            client.getAccountList().clearAccounts();
        }
        relay.stop();
    }

    @Test
    public void mailBodyUploadsInChunksToTheRelay() throws Exception {
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        client = EngineProcess.start(app);
        ((ClientApplication) app).getConnection().applyConfig(
                new ConnectionSettings("1", "127.0.0.1", relay.getPort(), null, false));
        assertTrue("settings pushed", await(() -> client.getServerConfig().getRelayPort() == relay.getPort()));
        // A mail account whose endpoint is up, as its first sync with the relay leaves it.
        Z7Account account = EngineClient.account(client, 256);
        account.setEndpointEnabled(true, false);
        client.getSettingsStore().acquireConnection();
        assertTrue("registered", await(() -> client.getSettingsStore().isConnected()));

        // Two chunks of the uploader's 32 KB and a short last one.
        byte[] body = new byte[70000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 17);
        }
        SyncItemIdentifier mail = new SyncItemIdentifier(Integer.valueOf(7), 2, 7, (short) 256, account.accountId);
        new AttachmentUploadManager(client).uploadMailBody(body, mail, account);

        assertTrue("upload completed", await(() -> relay.getUploads().size() == 1));
        assertArrayEquals(body, relay.getUploads().get(0));
    }

    /** Idles the main looper, letting the clock move on, until the condition holds (at most 8 s). */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 160; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
