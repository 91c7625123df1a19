package com.pelvitec.Z7.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.Looper;

import com.pelvitec.Z7.account2.BaseLifecycleListener;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.settings.ServerConfig;
import com.pelvitec.account.proxy.Validatable;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.ServiceManager;
import com.valrevio.Z7.EngineProcess;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine as the program starts it: the UI binds the declared service and pushes its
 * connection settings, which the client's server configuration then reads.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    @BeforeClass
    public static void bindDeclaredServices() {
        EngineProcess.bindDeclaredServices();
    }

    @AfterClass
    public static void plainBinds() {
        EngineProcess.plainBinds();
    }

    /**
     * One engine per program start: drops the client registry and the preference stores that a
     * previous start in this JVM left (they hold its context).
     */
    @Before
    public void newProcess() throws Exception {
        Field instance = ClientConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String cache : new String[] { "accountCache", "globalCache" }) {
            Field field = PreferencesFactory.class.getDeclaredField(cache);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    static ClientContext startEngine(Application app) throws Exception {
        EngineProcess.startUiProcess(app);
        shadowOf(Looper.getMainLooper()).idle();
        EngineProcess.Connection engine = EngineProcess.bind(app, ServiceUris.commonUri);
        ServiceManager clients = (ServiceManager) EngineProcess.part(engine.binder, ServiceManager.class.getName());
        List<ClientContext> contexts = clients.getClientContexts();
        for (int i = 0; i < 50 && contexts.isEmpty(); i++) {
            Thread.sleep(100);
            contexts = clients.getClientContexts();
        }
        assertFalse(contexts.isEmpty());
        return contexts.get(0);
    }

    @Test
    public void settingsTheUiPushesAtStartReachTheServerConfig() throws Exception {
        ClientContext client = startEngine(RuntimeEnvironment.getApplication());
        ServerConfig config = client.getServerConfig();
        for (int i = 0; i < 50 && config.getRelayPort() == -1; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("127.0.0.1:4244", config.getRelayEndpoint());
        assertEquals("http://127.0.0.1:8089/gsd", config.getGsdAddress());
        assertFalse(config.isGsdEnabled());
    }

    @Test
    public void removedClientPackageDropsItsClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = startEngine(app);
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
        ClientContext client = startEngine(app);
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

    /**
     * Hands the broadcast to each receiver that the manifest declares for it, as Android does,
     * and returns the engine start that they ask for.
     */
    static Intent deliverToDeclaredReceivers(Application app, Intent broadcast) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        assertFalse(receivers.isEmpty());
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, broadcast);
        }
        for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
            if (Z7Service.INTENT_BROADCAST.equals(start.getAction())) {
                return start;
            }
        }
        throw new AssertionError("no engine start for " + broadcast);
    }
}
