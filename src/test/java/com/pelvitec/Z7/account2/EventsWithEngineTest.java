package com.pelvitec.Z7.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelvitec.Z7.api.system.ConnectionSettings;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.settings.ServerConfig;
import com.pelvitec.contact.ServiceManager;
import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.contact.AppContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's events reach the UI through the listeners that the UI registers with its
 * SystemManager (ClientApplication.registerListener, the EventsRegistrar's account events handler),
 * and the connection settings that the UI applies read back from the engine's store.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsWithEngineTest extends WithEngine {

    /** The UI process's preference stores, loaded afresh on first use. */
    private static void newUiPreferences() throws ReflectiveOperationException {
        Field cache = PreferencesProvider.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static CallbackHandler startEngine(Application app) throws Exception {
        EngineProcess.startUiProcess(app);
        shadowOf(Looper.getMainLooper()).idle();
        EngineProcess.Connection engine = EngineProcess.bind(app, ServiceUris.commonUri);
        return ((AppContext) EngineProcess.part(engine.binder, AppContext.class.getName())).getCallbackSender();
    }

    /** An account of the app's client, with the relay that the UI set, as a previous run left them. */
    private static void storedAccount(Application app) {
        ContentValues account = new ContentValues();
        account.put("account_id", 5);
        account.put("name", "Work");
        account.put("name_id", "eas");
        account.put("user_name", "test@example.com");
        account.put("am_type", "com.valrevio.Z7.eas");
        account.put("scope", 1);
        account.put("status", 1);
        account.put("client_id", 1);
        app.getContentResolver().insert(Accounts.accountsUri, account);
        // the same relay keeps the client's accounts
        PreferencesFactory.getClientPreferences(app, 1).newEditor().addString("brand_id", "1")
                .addString("relay_address", "127.0.0.1").commit();
    }

    /** Waits until what the UI thread has queued so far has run. */
    private static void uiThreadDone(ClientApplication app) throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(app.getUiLooper()).idle();
        }
    }

    /**
     * Reads the settings on the UI's thread, as the UI's process does: its global store is loaded
     * afresh there (the test's main thread is the engine's process).
     */
    private static ConnectionSettings loadConfig(ClientApplication app) {
        FutureTask<ConnectionSettings> read = new FutureTask<>(() -> {
            newUiPreferences();
            return app.getConnection().loadConfig();
        });
        new Handler(app.getUiLooper()).post(read);
        try {
            return read.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void uiListenerHearsTheEngineUntilTheUiRemovesIt() throws Exception {
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        CallbackHandler engine = startEngine(app);
        List<Integer> heard = new CopyOnWriteArrayList<>();
        ConnectionListener listener = new ConnectionListener(new Handler(Looper.getMainLooper())) {
            @Override
            public void onBundle(Bundle bundle) {
                heard.add(bundle.getInt("event-id"));
            }
        };
        int connectState = CallbackType.Z7_CALLBACK_CONNECT_STATE_CHANGED.getCode();

        app.registerListener(listener);
        uiThreadDone(app);
        engine.sendBundle(engine.buildBundle(connectState, 1), 0);
        assertTrue(EngineProcess.await(() -> heard.contains(connectState), 5));

        app.unregisterListener(listener);
        uiThreadDone(app);
        heard.clear();
        engine.sendBundle(engine.buildBundle(connectState, 0), 0);
        uiThreadDone(app);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void screenHandlerHearsTheEnginesEventOnce() throws Exception {
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        CallbackHandler engine = startEngine(app);
        uiThreadDone(app);
        List<Integer> heard = new CopyOnWriteArrayList<>();
        Handler screen = new Handler(Looper.getMainLooper(), message -> heard.add(message.arg1));
        int emailList = 71;

        // as EmailListActivity waits for its list's event
        app.getServiceClient().registerCallback(emailList, screen);
        engine.sendBundle(engine.buildBundle(emailList, 1), 1);
        assertTrue(EngineProcess.await(() -> heard.contains(1), 5));
        // delivered handlers are dropped
        engine.sendBundle(engine.buildBundle(emailList, 2), 1);
        uiThreadDone(app);
        assertEquals(List.of(1), heard);
    }

    @Test
    public void contentUpdateEventsMarkTheAccountSyncingUntilDone() throws Exception {
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        storedAccount(app);
        CallbackHandler engine = startEngine(app);
        uiThreadDone(app);

        // as the engine's sync task sends them (EasFolderContentSyncTask.sendCallback)
        for (CallbackType type : new CallbackType[] { CallbackType.Z7_CALLBACK_CONTENT_UPDATE_STARTED,
                CallbackType.Z7_CALLBACK_CONTENT_UPDATE_COMPLETED }) {
            Bundle data = new Bundle();
            data.putInt("account_id", 5);
            data.putInt("sync_reason", 1);
            engine.sendCallback(engine.createCallback(type.getCode(), 5, 0, null, data), 1);
            boolean syncing = type == CallbackType.Z7_CALLBACK_CONTENT_UPDATE_STARTED;
            assertTrue(type.name(), EngineProcess.await(() ->
                    PreferencesProvider.forAccount(app, 5).getBoolean("syncing_email", false) == syncing, 5));
        }
    }

    @Test
    public void aSecondSyncStaysSyncingPastTheFirstOnesTimeout() throws Exception {
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        storedAccount(app);
        CallbackHandler engine = startEngine(app);
        uiThreadDone(app);
        Bundle data = new Bundle();
        data.putInt("account_id", 5);
        data.putInt("sync_reason", 1);
        int started = CallbackType.Z7_CALLBACK_CONTENT_UPDATE_STARTED.getCode();

        // a second sync starts 90 s after the first; the first one's two minutes pass while it runs
        engine.sendCallback(engine.createCallback(started, 5, 0, null, data), 1);
        assertTrue(EngineProcess.await(() -> PreferencesProvider.forAccount(app, 5).getBoolean("syncing_email", false), 5));
        shadowOf(app.getUiLooper()).idleFor(Duration.ofSeconds(90));
        engine.sendCallback(engine.createCallback(started, 5, 0, null, data), 1);
        uiThreadDone(app);
        shadowOf(app.getUiLooper()).idleFor(Duration.ofSeconds(60));
        uiThreadDone(app);
        assertTrue(PreferencesProvider.forAccount(app, 5).getBoolean("syncing_email", false));
    }

    @Test
    public void accountSettingsAndPasswordFromTheScreensReachTheEnginesAccount() throws Exception {
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        storedAccount(app);
        startEngine(app);
        ServiceManager clients = (ServiceManager) EngineProcess.part(
                EngineProcess.bind(app, ServiceUris.commonUri).binder, ServiceManager.class.getName());
        assertTrue(EngineProcess.await(() -> !clients.getClientContexts().isEmpty(), 5));
        uiThreadDone(app);
        AccountService account = app.createImSession(app).getAccount(5);

        // as PreferenceBaseActivity saves an account's changed settings
        HashMap<String, Object> changes = new HashMap<>();
        changes.put("email_signature", "Sent from my phone");
        account.setSettings(changes);
        assertTrue(EngineProcess.await(() -> "Sent from my phone".equals(PreferencesFactory
                .getAccountPreferences(app, 5, 1).getString("email_signature", null)), 5));
        // as AccountReloginActivity saves the password that the user typed
        account.relogin("new-secret");
        assertTrue(EngineProcess.await(() -> "new-secret".equals(
                clients.getClientContexts().get(0).getAccountList().getItemById(5).getPassword()), 5));
    }

    @Test
    public void pushTriggerThatTheUiSetsStaysOffInABuildWithoutTriggers() throws Exception {
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        startEngine(app);
        ServiceManager clients = (ServiceManager) EngineProcess.part(
                EngineProcess.bind(app, ServiceUris.commonUri).binder, ServiceManager.class.getName());
        assertTrue(EngineProcess.await(() -> !clients.getClientContexts().isEmpty(), 5));
        ServerConfig config = clients.getClientContexts().get(0).getServerConfig();

        // as the preference screens save a global setting
        HashMap<String, Object> changes = new HashMap<>();
        changes.put("push_android_enable_trigger", Boolean.TRUE);
        app.getConnection().updateSettings(changes);
        assertTrue(EngineProcess.await(() -> PreferencesFactory.getClientPreferences(app, 1)
                .getBoolean("push_android_enable_trigger", false), 5));
        // FeatureFlags: this build's features (BuildInfo) don't name "triggers"
        assertFalse(config.isPushEnabled());
    }

    @Test
    public void connectionSettingsTheUiAppliesReadBack() throws Exception {
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        startEngine(app);
        // the settings that the UI pushed at start from its resources, read in the UI's process
        assertTrue(EngineProcess.await(() -> loadConfig(app).isConfigured(), 5));

        app.getConnection().applyConfig(new ConnectionSettings("7", "127.0.0.1", 4300, null, true));
        assertTrue(EngineProcess.await(() -> loadConfig(app).getRelayPort() == 4300, 5));
        ConnectionSettings read = loadConfig(app);
        assertEquals("7", read.getBrandId());
        assertEquals("127.0.0.1", read.getRelayAddress());
        // discovery without an address is turned off
        assertFalse(read.isServiceDiscoveryEnabled());
    }
}
