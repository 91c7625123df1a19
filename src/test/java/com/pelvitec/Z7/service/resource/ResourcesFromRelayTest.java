package com.pelvitec.Z7.service.resource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.relay.RelayStandIn;

/**
 * Resources from the engine's start: the UI asks the common binder for resources, the engine asks
 * the relay's resource content for their info and then their data, stores what came into the
 * resource provider and tells the app which resources it stored and which the relay lacks (never
 * telling it that one the relay lacks was stored).
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesFromRelayTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();

    @After
    public void stop() {
        relay.stop();
    }

    @Test
    public void requestedResourcesAreStoredOrReportedMissing() throws Exception {
        byte[] logo = "logo of the setup screen".getBytes("UTF-8");
        relay.putResource("logo", logo);
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        ClientContext client = EngineProcess.start(app);
        IZ7Common common = (IZ7Common) EngineProcess.bind(app, ServiceUris.commonUri).binder;
        assertTrue("settings pushed", EngineProcess.useRelay(app, client, relay.getPort(), 8));
        client.getConnectionManager().acquireConnection();
        assertTrue("registered", EngineProcess.await(() -> client.getConnectionManager().isConnected(), 8));

        ResourceId stored = new ResourceId(null, "logo", "image/png", null, null, null);
        ResourceId missing = new ResourceId(null, "banner", "image/png", null, null, null);
        EngineProcess.onUiThread(app, () -> common.updateResources(Arrays.asList(stored, missing)));

        // The app hears of each resource: stored, or (the relay lacks it) not stored; the stored
        // one's data is in the resource provider.
        Set<String> heard = new HashSet<>();
        assertTrue("resources answered and stored", EngineProcess.await(() -> {
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if ("com.valrevio.Z7.RESOURCE_DOWNLOADED".equals(intent.getAction())) {
                    ResourceId id = intent.getParcelableExtra("resource_id");
                    heard.add(id.getBaseId() + "=" + intent.getBooleanExtra("resource_stored", false));
                }
            }
            return heard.contains("logo=true") && heard.contains("banner=false") && Arrays.equals(logo, read(app, stored));
        }, 8));
        // The resource the relay lacks is never reported stored.
        assertFalse(heard.toString(), heard.contains("banner=true"));
    }

    private static byte[] read(Application app, ResourceId id) {
        try (InputStream in = app.getContentResolver().openInputStream(id.getUri())) {
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }

}
