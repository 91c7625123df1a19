package com.pelvitec.Z7.service.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.common.contract.Messages;
import com.pelvitec.Z7.common.im.ImApiStub;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.provisioning.StreamHandler;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.relay.RelayStandIn;

/**
 * IM from the engine's start (the feature is off in this build's BuildInfo, and joined all the
 * same): the IM binder that ServiceUris.instantMessagingUri binds answers the UI with the gateway
 * status that the IM handler, registered by the client context for content 283, took from the
 * relay for the IM account that the wizard made at the relay's IM connector; a buddy's message
 * from the relay is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ImFromEngineTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();

    @After
    public void releaseAccounts() {
        relay.stop();
        EngineClient.release();
    }

    @Test
    public void gatewayStatusFromTheRelayReachesTheUiThroughTheImBinder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = start(app);
        final EngineProcess.Connection im = EngineProcess.bind(app, ServiceUris.instantMessagingUri);
        assertTrue(im.binder instanceof DeviceInstanceMessagingAdapter);
        final Z7Account account = imAccount(app, client);

        StreamHandler handler = client.getClientHost().getTransport().registerDefaultHandler((byte) 0, (short) 283, null);
        client.getClientHost().getTransport().registerDefaultHandler((byte) 0, (short) 283, handler);
        assertTrue(handler instanceof ImProtocolHandler);

        // The relay reports the gateway online once the account signed in.
        InstantMessagingService service = client.getImService(account.accountId);
        assertTrue(EngineProcess.await(() -> service.getGatewayStatus() == ImGatewayStatus.Z7_GATEWAY_ONLINE, 15));
        int[] gateway = new int[1];
        EngineProcess.onUiThread(app, () -> gateway[0] = ImApiStub.asInterface(im.binder).getStatus(account.accountId));
        assertEquals(ImGatewayStatus.Z7_GATEWAY_ONLINE.getValue(), gateway[0]);
    }

    @Test
    public void messageFromTheRelayIsStoredWithItsSenderAndBody() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = start(app);
        EngineProcess.bind(app, ServiceUris.instantMessagingUri);
        Z7Account account = imAccount(app, client);
        assertTrue(EngineProcess.await(() -> relay.imMessage("bob@acme.example", "see you at five"), 15));

        String[] row = null;
        for (int i = 0; i < 50 && row == null; i++) {
            try (Cursor c = app.getContentResolver().query(Messages.messagesUri, new String[] { "contact", "body", "type" },
                    "account=?", new String[] { String.valueOf(account.accountId) }, null)) {
                row = c != null && c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2) } : null;
            }
            Thread.sleep(100);
        }
        assertArrayEquals(new String[] { "bob@acme.example", "see you at five", "1" }, row);
    }

    @Test
    public void goingOfflineClearsTheStoredUnreadCountOfAnUnflaggedBuddy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = start(app);
        EngineProcess.Connection im = EngineProcess.bind(app, ServiceUris.instantMessagingUri);
        Z7Account account = imAccount(app, client);
        assertTrue(EngineProcess.await(() -> relay.imMessage("bob@acme.example", "see you at five"), 15));
        assertTrue(EngineProcess.await(() -> unread(app, account) > 0, 15));

        // the user signs out: mode 0, and the relay reports the gateway offline
        EngineProcess.onUiThread(app, () -> ImApiStub.asInterface(im.binder).setState(account.accountId, 0));
        assertTrue(EngineProcess.await(() -> unread(app, account) == 0, 15));
    }

    @Test
    public void aBuddyFlaggedThroughTheImBinderReadsBackAsFlagged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = start(app);
        EngineProcess.Connection im = EngineProcess.bind(app, ServiceUris.instantMessagingUri);
        Z7Account account = imAccount(app, client);
        assertTrue(EngineProcess.await(() -> unread(app, account) >= 0, 15));

        boolean[] flagged = new boolean[1];
        EngineProcess.onUiThread(app, () -> {
            ImApiStub.asInterface(im.binder).setEnabled(account.accountId, "bob@acme.example", true);
            flagged[0] = ImApiStub.asInterface(im.binder).hasItem(account.accountId, "bob@acme.example");
        });
        assertTrue(flagged[0]);
    }

    /** bob@acme.example's stored unread count, -1 while he has no contact row. */
    private static int unread(Application app, Z7Account account) {
        try (Cursor c = app.getContentResolver().query(Contacts.contactsUri, new String[] { "unread" },
                "username=? AND account=?", new String[] { "bob@acme.example", String.valueOf(account.accountId) }, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** The engine started with the relay brand, pointed at the relay stand-in. */
    private ClientContext start(Application app) throws Exception {
        relay.start(0);
        EngineProcess.relayBrand(app);
        return EngineProcess.start(app);
    }

    /**
     * jane@acme.example's IM account, made by the wizard with its IM filter at the relay's IM
     * connector, once its IM service has started and gone online (operation mode 2).
     */
    private Z7Account imAccount(Application app, ClientContext client) throws Exception {
        Z7Account account = EngineClient.account(app, client, relay, 2, 0, "jane@acme.example", 283);
        InstantMessagingService service = client.getImService(account.accountId);
        assertTrue("the IM service is online", EngineProcess.await(() -> service.getOperationMode() == 2, 15));
        return account;
    }
}
