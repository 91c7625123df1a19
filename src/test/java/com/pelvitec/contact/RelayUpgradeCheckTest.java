package com.pelvitec.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.IBinder;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.FeatureFlags;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.provisioning.AvailableConnectorsCallback;
import com.pelvitec.Z7.common.provisioning.ConnectorsResponse;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.Z7.service.settings.UpgradePreferences;
import com.pelvitec.Z7.shared.ServiceUris;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.relay.RelayStandIn;

/**
 * The upgrade check from a fresh start: the wizard's first connector request makes the engine ask
 * the relay for an upgrade (content 7), and the engine keeps the relay's answer, here an optional
 * upgrade of the running build.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayUpgradeCheckTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();

    @After
    public void stop() {
        relay.stop();
        EngineClient.release();
    }

    @Test
    public void engineKeepsTheRelaysUpgradeAnswer() throws Exception {
        String build = FeatureFlags.SERVICE_ID_PRIMARY + "." + FeatureFlags.PORT_PRIMARY + "."
                + FeatureFlags.CODE_PRIMARY + "." + FeatureFlags.VERSION_PRIMARY;
        relay.offerUpgrade("android2x", build, "28.45.100.1", 1, 7001L);
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        ClientContext client = EngineProcess.start(app);
        assertTrue("settings pushed", EngineProcess.useRelay(app, client, relay.getPort(), 8));

        IZ7Common common = (IZ7Common) EngineProcess.bind(app, ServiceUris.commonUri).binder;
        EngineProcess.onUiThread(app, () -> common.registerIds(new int[] {1}, new AvailableConnectorsCallback() {
            public void onResult(ConnectorsResponse result) {
            }

            public void onError(ErrorResult error) {
            }

            public IBinder asBinder() {
                return null;
            }
        }));
        UpgradePreferences upgrade = client.getClientHost().getUpgradePreferences();
        assertTrue("the relay's answer is kept", EngineProcess.await(EngineClient.clockMoves(
                () -> "28.45.100 [1]".equals(upgrade.getLatestVersion())), 10));
        assertEquals(1, relay.getUpgradeChecks());
        assertEquals(1, upgrade.getLatestType());
        assertEquals(7001L, upgrade.getActiveRid());
    }
}
