package com.pelvitec.Z7.service.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.pelvitec.Z7.common.im.ImApiStub;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import com.valrevio.Z7.EngineProcess;
import java.io.ByteArrayInputStream;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * IM from the engine's start (the feature is off in this build's BuildInfo, and joined all the
 * same): the IM binder that ServiceUris.instantMessagingUri binds answers the UI with the gateway
 * status that the IM handler, registered by the client context for content 283, took from the
 * relay for an account's IM service.
 */
@RunWith(RobolectricTestRunner.class)
public class ImFromEngineTest {

    @BeforeClass
    public static void bindDeclaredServices() {
        EngineProcess.bindDeclaredServices();
    }

    @AfterClass
    public static void plainBinds() {
        EngineProcess.plainBinds();
    }

    @After
    public void releaseAccounts() {
        EngineClient.release();
    }

    @Test
    public void gatewayStatusFromTheRelayReachesTheUiThroughTheImBinder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.startUiProcess(app);
        shadowOf(Looper.getMainLooper()).idle();
        final EngineProcess.Connection im = EngineProcess.bind(app, ServiceUris.instantMessagingUri);
        assertTrue(im.binder instanceof DeviceInstanceMessagingAdapter);
        ClientContext client = EngineClient.of(app, im);
        final Z7Account account = EngineClient.account(client, 283);

        StreamHandler handler = client.getClientHost().getTransport().registerDefaultHandler((byte) 0, (short) 283, null);
        client.getClientHost().getTransport().registerDefaultHandler((byte) 0, (short) 283, handler);
        assertTrue(handler instanceof ImProtocolHandler);
        FeedEntry status = new FeedEntry();
        status.put(Z7ProtocolBase.KEY_GATEWAY, Integer.valueOf(ImGatewayStatus.Z7_GATEWAY_ONLINE.getValue()));
        PacketHeader header = new PacketHeader((byte) 1, (byte) 0, 0, new TransportAddress(0, 1, (byte) 0),
                new TransportAddress(0, 0, (byte) account.accountId), (byte) 0);
        assertEquals(Result.OK, handler.processInput(Integer.valueOf(3), header, (short) 283, (short) 10,
                new ByteArrayInputStream(Serializer.serialize(status))));

        int[] gateway = new int[1];
        EngineClient.onUiThread(app, () -> gateway[0] = ImApiStub.asInterface(im.binder).getStatus(account.accountId));
        assertEquals(ImGatewayStatus.Z7_GATEWAY_ONLINE.getValue(), gateway[0]);
    }
}
