package com.pelvitec.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.pelvitec.Z7.api.system.ConnectionSettings;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.connection.ClientConnectionManager2;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.util.FeedEntry;
import com.sun.net.httpserver.HttpServer;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.relay.RelayStandIn;

/**
 * Dynamic configuration and MSISDN validation as the engine joins them: with the brand's dynamic
 * configuration on, the engine registers with the relay and waits for the instance brand settings
 * (the 2/34 response that the provisioning handler hands to the connection); they are stored in
 * the client's settings and turn on HTTP validation, which the engine then runs, storing the
 * number that the validation server returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationFromConfigTest extends WithEngine {

    @Test
    public void configuredValidationRunsAfterRelayRegistration() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer validator = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        validator.createContext("/validate", exchange -> {
            requests.incrementAndGet();
            byte[] body = "15551234567\nErrorCode:0".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        validator.start();
        RelayStandIn relay = new RelayStandIn();
        relay.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            EngineProcess.relayBrand(app);
            ClientContext client = EngineProcess.start(app);
            Z7Preferences prefs = PreferencesFactory.getClientPreferences(app, 1);

            // The brand turns dynamic configuration on: once registered, the engine asks the relay
            // for the instance brand settings and waits for them before it validates.
            prefs.newEditor().addBoolean("dynamic_configuration_feature_enabled", true).commit();
            ((ClientApplication) app).getConnection().applyConfig(
                    new ConnectionSettings("1", "127.0.0.1", relay.getPort(), null, false));
            assertTrue(await(() -> client.getServerConfig().getRelayPort() == relay.getPort()));
            ClientConnectionManager2 manager = client.getSettingsStore();
            manager.acquireConnection();
            assertTrue("registered", await(() -> relay.getRegistrations() > 0));
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            assertFalse("waits for its configuration", manager.isConnected());

            // The relay's answer (the 2/34 response that the provisioning handler hands to the
            // connection): keys in field 0, values in field 1.
            FeedEntry brand = new FeedEntry();
            brand.put(0, Arrays.asList("client.keepalive_interval_min", "client.msisdn_validation_protocol",
                    "client.msisdn_validation_url"));
            brand.put(1, Arrays.asList("30", "http",
                    "http://127.0.0.1:" + validator.getAddress().getPort() + "/validate?token="));
            client.getClientHost().submit(brand);
            assertTrue("config applied", await(() -> "http".equals(prefs.getString("validation_protocol", null))));
            assertEquals(30000, prefs.getInt("keepalive_interval_min", 0));
            assertTrue("validated", await(() -> "15551234567".equals(prefs.getString("msisdn", null))));
            assertEquals(1, requests.get());
            assertTrue("registration finished", await(manager::isConnected));
            assertTrue("validation time stored", await(() -> prefs.getLong("msisdn_validated_at_timestamp", -1L) > 0));
        } finally {
            relay.stop();
            validator.stop(0);
        }
    }

    /** Runs the main looper (its clock along, for delayed steps) until the condition holds, for at most 20 s. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
