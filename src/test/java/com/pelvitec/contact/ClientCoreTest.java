package com.pelvitec.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Looper;
import com.pelvitec.Z7.account2.LifecycleCallback;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.network.ConnectionType;
import com.pelvitec.Z7.service.CommonAdapter;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.account.proxy.Validatable;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.util.FeedEntry;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's client core from the program's start: the engine that the UI's binds create builds
 * a client context for the UI (client 1), which loads and starts its stored accounts and removes
 * one whose Android account goes; its content handlers sit on the relay transport under the
 * content ids the relay sends; the connection state is handed on to it; and the setup wizard's
 * add-account request reaches its createAccount. Each test is one start of the program.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientCoreTest extends WithEngine {

    private static final Account NATIVE = new Account("test@example.com", "com.valrevio.Z7.eas");

    private ServiceManager clients;

    @Test
    public void storedAccountIsLoadedStartedAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext first = startClient(app);
        assertEquals(1, first.getClientId());
        // An account row of client 1, as AccountCache.saveAccount writes it, paired with an
        // Android account.
        ContentValues row = new ContentValues();
        row.put("name", "Work");
        row.put("account_id", 1);
        row.put("client_id", 1);
        row.put("status", 1);
        row.put("scope", 0);
        row.put("name_id", "work");
        row.put("user_name", "test@example.com");
        row.put("email", "test@example.com");
        row.put("endpoint", "0-0-1");
        row.put("service_states", new byte[] {1, 0, 0, 0, 0});
        row.put("am_type", NATIVE.type);
        row.put("am_name", NATIVE.name);
        shadowOf(AccountManager.get(app)).addAccount(NATIVE);
        assertNotNull(app.getContentResolver().insert(Accounts.accountsUri, row));

        // The client's context is dropped (as for a removed client package) and built again.
        clients.removeAccount(1);
        ClientContext client = clients.getClientContext(1);
        assertNotSame(first, client);
        Z7Account account = client.getAccountList().getItemById(1);
        assertNotNull("the stored account is loaded", account);
        assertSame(client, account.getSession());
        // Its services started: its settings handler takes content 255 sent to the account.
        assertSame(account.getServiceManager(), handlerFor(client.getClientHost().getTransport(), 1, 255));

        // The user removes the paired Android account: the engine hears it and removes the account.
        AccountManager.get(app).removeAccountExplicitly(NATIVE);
        for (int i = 0; i < 50 && client.getAccountList().getItemById(1) != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertNull("the account is being removed", client.getAccountList().getItemById(1));
    }

    @Test
    public void contentHandlersAreRegisteredUnderTheRelayIds() throws Exception {
        ClientContext client = startClient(RuntimeEnvironment.getApplication());
        assertSame(client, clients.getClientContext(1));
        FilterTransport transport = client.getClientHost().getTransport();
        StreamHandler sync = handlerFor(transport, 256);
        assertTrue(sync instanceof SdSyncContentHandler);
        for (int id : new int[] {257, 258, 281, 282}) {
            assertSame("content " + id, sync, handlerFor(transport, id));
        }
        assertSame(client.getResourceHandler(), handlerFor(transport, 6));
        assertTrue(handlerFor(transport, 7) instanceof UpgradeContentHandler);
        assertTrue(handlerFor(transport, 254) instanceof ChannelImpl);
        assertTrue(handlerFor(transport, 261) instanceof ContactSearchResponseHandler);
    }

    @Test
    public void connectionStateReachesTheClientsListeners() throws Exception {
        ClientContext client = startClient(RuntimeEnvironment.getApplication());
        final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        client.addSyncListener(new SyncListener() {
            @Override
            public void onStateChanged(boolean connected, ConnectionType type) {
                heard.add(connected + " " + type);
            }
        });
        // As Z7Service hands on what its connectivity monitor hears.
        clients.onNetworkChanged(false, ConnectionType.NOT_CONNECTED);
        assertEquals("false " + ConnectionType.NOT_CONNECTED, heard.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void setupWizardRequestCreatesAnAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = startClient(app);
        // The connector list as the relay answers the wizard's connector request.
        FeedEntry work = new FeedEntry();
        work.setValue(11, "work");
        work.setValue(10, Short.valueOf((short) 0));
        List<FeedEntry> connectors = new ArrayList<FeedEntry>();
        connectors.add(work);
        client.getAccountList().cacheSettings(CommonAdapter.emailScopes, new ConnectorData(connectors, null));

        final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
        Bundle data = new Bundle();
        data.putString("username", "new@example.com");
        data.putString("email", "new@example.com");
        data.putString("password", "secret");
        data.putString("_connector", "work");
        data.putInt("isp_type", 0);
        data.putInt("account_scope", 0);
        // The wizard's own call (ProvLogin.performLogin), made on the UI's thread.
        EngineProcess.onUiThread(app, () ->
                ((ClientApplication) app).createImSession(app).getSyncer().addAccount(data, new LifecycleCallback() {
                    public void onStart() { }
                    public void onStop() { }
                    public void onResult(Object result) { answers.add(result); }
                }));
        Object answer = null;
        for (int i = 0; i < 50 && answer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            answer = answers.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull("the engine answers the wizard", answer);
        assertTrue("the engine took the account request", ((Validatable) answer).isValid());
    }

    /** Starts the engine as the program does and returns the UI's client context (client 1). */
    private ClientContext startClient(Application app) throws Exception {
        ClientContext first = EngineProcess.start(app);
        // The UI's first-run relay settings reach the engine (and reset its client) while the
        // binds connect.
        shadowOf(Looper.getMainLooper()).idle();
        clients = (ServiceManager) EngineProcess.part(EngineProcess.bind(app, ServiceUris.commonUri).binder,
                ServiceManager.class.getName());
        assertEquals(1, clients.getClientContexts().size());
        return first;
    }

    /** The handler the transport routes a content id to (taken out and put back). */
    private static StreamHandler handlerFor(FilterTransport transport, int contentId) {
        return handlerFor(transport, 0, contentId);
    }

    private static StreamHandler handlerFor(FilterTransport transport, int instance, int contentId) {
        StreamHandler handler = transport.registerHandler((byte) instance, (short) contentId, null);
        assertNotNull("handler for content " + contentId, handler);
        transport.registerHandler((byte) instance, (short) contentId, handler);
        return handler;
    }
}
