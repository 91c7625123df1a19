/*
 * Builds and owns the shared client state: the account store, a handler on the service looper, and
 * four ServiceHolders, each paired with its own binder for one engine service. The alarm,
 * auto-sync and quiet-time helpers and the system manager are created on top of these, and the
 * system manager is given the primary holder. Per-account sessions are cached. The availability
 * checks ask the primary engine service only when it is already connected.
 */
package com.pelvitec.Z7.account2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.pelvitec.account.proxy.AccountApi;
import com.pelvitec.account.proxy.AccountApiImpl;
import com.pelvitec.sync.autosync.AutoSyncHandler;
import com.pelvitec.sync.autosync.AutoSyncStrategyFactory;
import com.pelvitec.Z7.service.systemmanager.SystemManager;
import com.pelvitec.Z7.service.systemmanager.SystemManagerImpl;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.alarm.AlarmRegistrar;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state shared by all users of the client API and manages the
 * engine service connections.
 */
public final class ServiceManager {
    final Context context;
    private TaskQueueImpl resolverState = new TaskQueueImpl();
    Handler handler;
    final ServiceHolder primaryHolder;
    final ServiceHolder apiHolder;
    final ServiceHolder imHolder;
    final ServiceHolder deviceHolder;
    final SystemManager eventBus;
    private final QuietTimeHandler quietTimeHandler;
    private final EventsRegistrar registrar;
    private ClientAccountManager store;
    private Map sessions = new HashMap();
    private final AutoSyncHandler eventQueue;
    private AutoSyncStrategyFactory callbacks;
    private final AlarmRegistrar alarmManager;

    public ServiceManager(Context ctx, Looper serviceLooper) {
        // Holders, binders and helpers all get the application context, not whatever context the
        // caller passed.
        context = ctx.getApplicationContext();
        // The store comes first because the auto-sync, quiet-time and events helpers below all
        // take it, and QuietTimeHandler queries it in its constructor.
        store = new ClientAccountManager(context, this);
        handler = new Handler(serviceLooper);

        CommonServiceBinder binder = new CommonServiceBinder(context);
        ApiServiceBinder apiBinder = new ApiServiceBinder(context);
        ImServiceBinder imBinder = new ImServiceBinder(context, binder);
        DeviceServiceBinder deviceBinder = new DeviceServiceBinder(context);

        primaryHolder = new ServiceHolder(context, binder);
        apiHolder = new ServiceHolder(context, apiBinder);
        imHolder = new ServiceHolder(context, imBinder);
        deviceHolder = new ServiceHolder(context, deviceBinder);

        alarmManager = new AlarmRegistrar(serviceLooper, context);
        callbacks = new AutoSyncStrategyFactory(this);
        eventQueue = new AutoSyncHandler(alarmManager, store);
        quietTimeHandler = new QuietTimeHandler(alarmManager, store, context);

        // The system manager must exist before EventsRegistrar, which registers its account event
        // listener on it.
        eventBus = new SystemManagerImpl(handler, primaryHolder, context);
        registrar = new EventsRegistrar(handler, eventBus, store);

    }

    public AccountApi getSession(int accountId) {
        synchronized (sessions) {
            // Example: the first getSession(4) builds an AccountApiImpl over the api and primary
            // holders and caches it, and later calls for 4 return that same object. The lock keeps
            // two threads from building two.
            AccountApi session = (AccountApi) sessions.get(accountId);
            if (session == null) {
                session = new AccountApiImpl(accountId, context, apiHolder,
                        primaryHolder, handler);
                sessions.put(accountId, session);
            }

            return session;
        }
    }

    public ClientAccountManager getStore() {
        return store;
    }

    public void subscribe(Callback listener) {
        // Runs on the handler once the primary service is connected. Before that, the call is
        // queued and a bind starts.
        primaryHolder.request(handler, new ApiResolverCallback(this,
            listener));
    }

    public SystemManager getEventBus() {
        return eventBus;
    }

    public QuietTimeHandler getQuietTimeHandler() {
        return quietTimeHandler;
    }

    boolean isBound() {
        return primaryHolder.isConnected();
    }

    public boolean isApiAvailable() {
        boolean apiEnabled = true;

        try {
            // Checking isBound first means getService below finds the proxy already set and
            // returns at once instead of waiting for a bind.
            if (isBound() == false) {
                apiEnabled = false;
            } else {
                IZ7Common common = (IZ7Common) primaryHolder.getService();
                apiEnabled = common.isActive();
            }
        } catch (RemoteException e) {
            // A failed remote call reports the API as unavailable instead of throwing.
            Z7Logger.severe("ApiResolver", e.getMessage(), e);
            apiEnabled = false;
        }

        return apiEnabled;
    }

    public boolean isRelayless() {
        Z7Preferences pro = PreferencesProvider.forGlobal(context);
        return pro.getBoolean("is_relayless", false);
    }

    public boolean supportsFeature() {
        boolean serverSupport = true;

        try {
            if (isBound() == false) {
                serverSupport = false;
            } else {
                IZ7Common common = (IZ7Common) primaryHolder.getService();
                // Follows the same pattern as isApiAvailable but asks the engine whether it is
                // connected. It is false when unbound or when the call fails.
                serverSupport = common.isConnected();
            }
        } catch (RemoteException e) {
            Z7Logger.severe("ApiResolver", e.getMessage(), e);
            serverSupport = false;
        }

        return serverSupport;
    }

    public AutoSyncHandler getEventQueue() {
        return eventQueue;
    }

    public AutoSyncStrategyFactory getCallbackSet() {
        return callbacks;
    }

}
