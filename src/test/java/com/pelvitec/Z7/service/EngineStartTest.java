package com.pelvitec.Z7.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;
import android.os.Looper;

import com.pelvitec.Z7.account2.BaseLifecycleListener;
import com.pelvitec.Z7.api.system.ConnectionSettings;
import com.pelvitec.Z7.common.network.ConnectionType;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.settings.ServerConfig;
import com.pelvitec.Z7.service.triggers.Trigger;
import com.pelvitec.account.proxy.Validatable;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.ServiceManager;
import com.pelvitec.connection.ClientConnectionManager;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import standin.relay.RelayStandIn;

/**
 * The engine as the program starts it: the UI binds the declared service and pushes its
 * connection settings, which the client's server configuration then reads.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest extends WithEngine {

    @Test
    public void settingsTheUiPushesAtStartReachTheServerConfig() throws Exception {
        ClientContext client = EngineProcess.start(RuntimeEnvironment.getApplication());
        ServerConfig config = client.getServerConfig();
        EngineProcess.await(() -> config.getRelayPort() != -1, 10);
        assertEquals("127.0.0.1:4244", config.getRelayEndpoint());
        assertEquals("http://127.0.0.1:8089/gsd", config.getGsdAddress());
        assertFalse(config.isGsdEnabled());
    }

    @Test
    public void removedClientPackageDropsItsClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = EngineProcess.start(app);
        EngineProcess.Connection engine = EngineProcess.bind(app, ServiceUris.commonUri);
        Z7Service service = (Z7Service) EngineProcess.part(engine.binder, Z7Service.class.getName());
        ClientConfigManager clients = ClientConfigManager.getInstance(app);
        assertEquals(client.getClientId(), clients.getClientIdForPackage(app.getPackageName()));

        Intent start = deliverToDeclaredReceivers(app, new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:" + app.getPackageName())).putExtra(Intent.EXTRA_UID, Process.myUid()));
        service.onStartCommand(start, 0, 2);

        assertEquals(-1, clients.getClientIdForPackage(app.getPackageName()));
        ServiceManager contexts = (ServiceManager) EngineProcess.part(engine.binder, ServiceManager.class.getName());
        assertTrue(contexts.getClientContexts().isEmpty());
    }

    @Test
    public void wizardAccountRequestCreatesTheAccountInItsClientContext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = EngineProcess.start(app);
        Bundle login = new Bundle();
        login.putString("username", "test");
        login.putString("email", "test@example.com");
        login.putString("password", "secret");
        login.putString("url", "https://127.0.0.1:8443");
        login.putInt("account_scope", 1);
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        ((ClientApplication) app).createImSession(app).getSyncer().addAccount(login, new BaseLifecycleListener() {
            @Override
            public void onResult(Object holder) {
                result.add(holder);
            }
        });
        Object holder = null;
        for (int i = 0; i < 50 && holder == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            holder = result.poll(100, TimeUnit.MILLISECONDS);
        }
        // the request comes back to the wizard, and the client's engine holds the new account with
        // the login's address (its login waits for the relay's connectors)
        assertTrue(holder instanceof Validatable);
        Z7Account account = null;
        for (int id = 1; id < 255 && account == null; id++) {
            account = client.getAccountList().getItemByType((byte) id);
        }
        assertEquals("test@example.com", account.email);
    }

    @Test
    public void smsTriggerStartConnectsTheClientToItsRelay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RelayStandIn relay = new RelayStandIn();
        relay.start(0);
        try {
            EngineProcess.relayBrand(app);
            ClientContext client = EngineProcess.start(app);
            assertTrue(EngineProcess.useRelay(app, client, relay.getPort(), 10));
            ClientConnectionManager link = client.getConnectionManager();
            link.acquireConnection();
            assertTrue(EngineProcess.await(() -> relay.getRegistrations() > 0 && link.isConnected(), 10));
            // the relay drops the link; the engine's own reconnect waits for an alarm (not fired here)
            int answered = relay.getChallengeResponses();
            relay.dropClients();
            assertTrue(EngineProcess.await(() -> !link.isConnected(), 10));

            // the start that SmsMessageReceiver makes for a trigger of type 1, as the service gets it
            Intent start = new Intent("com.valrevio.Z7.action.SERVICE_AUTO_START", null, app, Z7Service.class)
                    .putExtra("trigger", new Trigger(1, client.getClientId(), 0));
            service(app).onStartCommand(delivered(start), 0, 2);
            assertTrue(EngineProcess.await(() -> relay.getChallengeResponses() > answered && link.isConnected(), 10));
        } finally {
            relay.stop();
        }
    }

    @Test
    public void serviceDiscoveryAtConnectNamesTheClientsRelay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the discovery server on loopback names the relay
        HttpServer gsd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        BlockingQueue<String> queries = new LinkedBlockingQueue<>();
        gsd.createContext("/gsd", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = ("<gsd-response><relayHost>127.0.0.1</relayHost><relayPort>4245</relayPort>"
                    + "</gsd-response>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gsd.start();
        try {
            EngineProcess.relayBrand(app);
            ClientContext client = EngineProcess.start(app);
            ((ClientApplication) app).getConnection().applyConfig(new ConnectionSettings("1", null, -1,
                    "http://127.0.0.1:" + gsd.getAddress().getPort() + "/gsd", true));
            assertTrue(EngineProcess.await(() -> client.getServerConfig().isGsdEnabled(), 10));

            client.getConnectionManager().acquireConnection();
            assertTrue(queries.poll(10, TimeUnit.SECONDS).startsWith("secureKey="));
            assertTrue(EngineProcess.await(() -> client.getServerConfig().getRelayPort() == 4245, 10));
            assertEquals("127.0.0.1:4245", client.getServerConfig().getRelayEndpoint());
        } finally {
            gsd.stop(0);
        }
    }

    @Test
    public void pingProvisionStartStoresTheClientsPhoneNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = EngineProcess.start(app);
        // as the ping join screen starts the engine
        Intent start = new Intent(Z7Service.INTENT_SERVICE_START).setPackage(app.getPackageName())
                .putExtra("ping_package_name", app.getPackageName()).putExtra("ping_provision_payload", "")
                .putExtra("ping_provision_phone_number", "+15550100");
        service(app).onStartCommand(delivered(start), 0, 2);
        assertTrue(EngineProcess.await(() -> "+15550100".equals(PreferencesFactory
                .getClientPreferences(app, client.getClientId()).getString("msisdn", null)), 10));
    }

    @Test
    public void networkAndBatteryBroadcastsReachTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = EngineProcess.start(app);
        BlockingQueue<ConnectionType> states = new LinkedBlockingQueue<>();
        client.addSyncListener((connected, type) -> states.add(connected ? type : ConnectionType.NOT_CONNECTED));

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionType.WIFI, states.poll(5, TimeUnit.SECONDS));

        // 10 of 100 while discharging is low: the engine tells the app's receivers
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100)
                .putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        Intent batteryEvent = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.valrevio.Z7.BatteryEvent".equals(sent.getAction())) {
                batteryEvent = sent;
            }
        }
        assertFalse(batteryEvent.getBooleanExtra("battery_ok", true));
    }

    /** The engine service that the UI's bind created. */
    static Z7Service service(Application app) throws Exception {
        return (Z7Service) EngineProcess.part(EngineProcess.bind(app, ServiceUris.commonUri).binder, Z7Service.class.getName());
    }

    /** The start intent as the service gets it: through a parcel, its extras read with the app's class loader. */
    static Intent delivered(Intent start) {
        Parcel parcel = Parcel.obtain();
        try {
            start.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            delivered.setExtrasClassLoader(Z7Service.class.getClassLoader());
            return delivered;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Hands the broadcast to each receiver that the manifest declares for it, as Android does,
     * and returns the engine start that they ask for.
     */
    static Intent deliverToDeclaredReceivers(Application app, Intent broadcast) throws Exception {
        assertTrue(EngineProcess.broadcast(app, broadcast) > 0);
        for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
            if (Z7Service.INTENT_BROADCAST.equals(start.getAction())) {
                return start;
            }
        }
        throw new AssertionError("no engine start for " + broadcast);
    }
}
