package com.valrevio.Z7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import com.pelvitec.Z7.account.AccountHelper;
import com.pelvitec.Z7.am.AccountManagementHelper;
import com.pelvitec.Z7.api.system.ConnectionSettings;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.notification.ClientNotificationManager;
import com.pelvitec.Z7.logging.SamsungLogAdapter;
import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.reporting.ReportConnectionStrategyFactory;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.servicebundle.ping.resource.HttpResourceFetcher;
import com.pelvitec.Z7.shared.EngineDefaultPreferences;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.activesync.SessionManager;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.ServiceManager;
import com.pelvitec.transfer.AutoDownloader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowBinder;

/**
 * Robolectric runs the UI and the engine (":engine") in one process. This sets them apart as
 * Android does: binds create the services that the manifest declares (robolectric.bindRealServices;
 * call bindDeclaredServices from @BeforeClass, before the Application binds, and plainBinds from
 * @AfterClass), the UI's calls to the engine go out on its Z7.uiAction thread with the identity of
 * another process of the same app, and the app holds the client permission that it defines and
 * requests, as Android grants it at install.
 */
public final class EngineProcess {

    private static final String CLIENT_PERMISSION = "com.valrevio.Z7.permission.CLIENT_PERMISSION";

    private EngineProcess() {
    }

    public static void bindDeclaredServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    public static void plainBinds() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Each test stands for a new start of the app's processes: the process-wide state that an
     * earlier test of this JVM left (the engine's client registry, preference caches, device
     * policy, ActiveSync sessions and running downloads, the reports' link to the relay, the
     * provider's compiled count statements, the UI's notification manager and preference cache, and
     * the singletons that keep the old Application: AccountManager helpers, engine defaults, the
     * resource fetcher, the log adapter)
     * starts empty, as the provider's database does, and the system drops the sync status
     * listeners of the old engine. Robolectric makes the
     * Application before @Before runs, so call it from @After as well as from @Before.
     * The old engine's threads end first, as Android ends them with the process: its service, scheduler
     * and relay connection looper threads quit and their message at hand runs out, and the relay
     * link's Receiver ends its packet at hand (the test stopped the relay). Else they go on: they fill
     * the caches again, and a provider call of theirs after Robolectric's reset makes the next test's
     * provider on the old Application and its database.
     */
    public static void newProcess() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("Z7Service|Scheduler|Z7ClientConnectionManager\\..*|Receiver")) {
                if (thread instanceof HandlerThread) {
                    ((HandlerThread) thread).quit();
                }
                thread.join(5000);
            }
        }
        for (Class<?> holder : new Class<?>[] { ClientConfigManager.class, PolicyFactory.class, ClientNotificationManager.class,
                ReportConnectionStrategyFactory.class, AccountHelper.class, AccountManagementHelper.class,
                HttpResourceFetcher.class, SamsungLogAdapter.class }) {
            field(holder, "instance").set(null, null);
        }
        field(EngineDefaultPreferences.class, "INSTANCE").set(null, null);
        ((Map<?, ?>) field(PreferencesFactory.class, "accountCache").get(null)).clear();
        ((Map<?, ?>) field(PreferencesFactory.class, "globalCache").get(null)).clear();
        ((Map<?, ?>) field(PreferencesProvider.class, "cache").get(null)).clear();
        ((Map<?, ?>) field(SessionManager.class, "sessions").get(SessionManager.getInstance())).clear();
        ((List<?>) field(AutoDownloader.class, "activeDownloaders").get(null)).clear();
        ((Map<?, ?>) field(Class.forName("com.pelvitec.Z7.provider.BaseProvider"), "statementCache").get(null)).clear();
        SyncStatusShadow.processesGone();
    }

    private static Field field(Class<?> holder, String name) throws NoSuchFieldException {
        Field field = holder.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The relay brand: a build that connects through the push relay ships is_relayless false in
     * client 1's brand preferences (the shipped default is relayless). Call it before the engine starts.
     */
    public static void relayBrand(Application app) {
        PreferencesFactory.getClientPreferences(app, 1).newEditor().addBoolean("is_relayless", false).commit();
    }

    /**
     * Starts the program's two processes as the app does (startUiProcess, the main looper idles, the
     * UI binds the engine) and returns the UI's client context in the engine, once the UI's start-up
     * calls to the engine (its relay settings) have run.
     */
    public static ClientContext start(Application app) throws Exception {
        startUiProcess(app);
        shadowOf(Looper.getMainLooper()).idle();
        ServiceManager clients = (ServiceManager) part(bind(app, ServiceUris.commonUri).binder, ServiceManager.class.getName());
        List<ClientContext> contexts = clients.getClientContexts();
        for (int i = 0; i < 50 && contexts.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            contexts = clients.getClientContexts();
        }
        if (contexts.isEmpty()) {
            throw new AssertionError("the engine made no client context for the app");
        }
        onUiThread(app, () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        return contexts.get(0);
    }

    /** A call to the engine's binders, made as the UI makes it. */
    public interface Call {
        void run() throws Exception;
    }

    /**
     * Runs the call on the UI's Z7.uiAction thread, as the UI's calls to the engine run, waits for
     * it and rethrows what it threw.
     */
    public static void onUiThread(Application app, Call call) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Exception[] failure = new Exception[1];
        new Handler(((ClientApplication) app).getUiLooper()).post(() -> {
            try {
                call.run();
            } catch (Exception e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the UI thread did not run the call");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Gives the UI's thread the other process's identity; call before the main looper first idles. */
    public static void startUiProcess(Application app) throws InterruptedException {
        shadowOf(app).grantPermissions(CLIENT_PERMISSION);
        shadowOf(app).grantPermissions(Process.myPid() + 1, Process.myUid(), CLIENT_PERMISSION);
        CountDownLatch set = new CountDownLatch(1);
        new Handler(((ClientApplication) app).getUiLooper()).post(() -> {
            ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                    .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
            set.countDown();
        });
        set.await();
    }

    /** Idles the main looper until the condition holds, for at most the given seconds. */
    public static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Points the app at the relay on this machine's port; true once the engine holds the port (within the seconds). */
    public static boolean useRelay(Application app, ClientContext client, int port, int seconds) throws InterruptedException {
        ((ClientApplication) app).getConnection().applyConfig(new ConnectionSettings("1", "127.0.0.1", port, null, false));
        return await(() -> client.getServerConfig().getRelayPort() == port, seconds);
    }

    /** Delivers the broadcast to each receiver that the manifest declares for it, as Android does; returns how many. */
    public static int broadcast(Context app, Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : receivers) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, new Intent(intent));
        }
        return receivers.size();
    }

    /** Binds to the engine for the binder URI (ServiceUris) and returns its binder. */
    public static Connection bind(Application app, Uri uri) {
        Connection connection = new Connection();
        app.bindService(new Intent("com.valrevio.Z7.service.BIND", uri).setPackage(app.getPackageName()),
                connection, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return connection;
    }

    /** The engine's part of the given type, as a binder (or any object) holds it in a field. */
    public static Object part(Object holder, String type) throws Exception {
        for (Field field : holder.getClass().getDeclaredFields()) {
            if (field.getType().getName().equals(type)) {
                field.setAccessible(true);
                return field.get(holder);
            }
        }
        throw new AssertionError(holder.getClass().getName() + " holds no " + type);
    }

    public static class Connection implements ServiceConnection {
        public ComponentName name;
        public IBinder binder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            this.name = name;
            this.binder = binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
