/*
 * Builds and connects the client-side helpers for one application context: four service holders
 * over their sources, one alarm register, the autosync and quiet-time handlers, the system manager
 * and the account events handler, all sharing one handler on the given callback looper. Other code
 * reaches these objects through the getters. Remote account managers are created on first request
 * and cached by account id. Network and relay queries go through the common service holder, so
 * they answer false while it is disconnected or when its remote call fails.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.pelvitec.Z7.api.account.RemoteAccountManager;
import com.pelvitec.Z7.api.account.RemoteAccountManagerImpl;
import com.pelvitec.Z7.api.autosync.AutoSyncHandler;
import com.pelvitec.Z7.api.autosync.AutosyncStrategyFactory;
import com.pelvitec.Z7.api.system.SystemManager;
import com.pelvitec.Z7.api.system.SystemManagerImpl;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;
import com.pelvitec.Z7.common.ping.IZ7DevicePingAPI;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class ApiResolver {

    private static final String TAG = "ApiResolver";

    final ServiceHolder<IZ7DevicePingAPI> m_pushNotifyService;

    final ServiceHolder<IZ7Common> m_commonService;

    final ServiceHolder<IZ7Email> m_emailService;

    final ServiceHolder<IZ7DeviceInstantMessagingAPI> m_imService;

    final Context m_context;

    private final AlarmRegister m_alarmRegistry;

    private final QuietTimeHandler m_quietTimeHandler;

    final SystemManager m_systemManager;

    Handler m_handler;

    private DefaultConnectivityHandler m_connectivityHandler = new DefaultConnectivityHandler();

    private AutosyncStrategyFactory mAutoSyncStrategyFactory;

    private final AutoSyncHandler mAutoSyncHandler;
    private final AccountEventsHandler mAccountEventsHandler;


    private ClientAccountManager m_accountManager;

    public ApiResolver(Context context, Looper callbackLooper) {
        // Only the application context is kept, so the resolver does not hold on to the possibly
        // shorter-lived context passed in, and every helper below receives this one.
        m_context = context.getApplicationContext();
        // The account manager is created first and handed this resolver before the remaining
        // fields are assigned.
        m_accountManager = new ClientAccountManager(m_context, this);
        // This single handler is passed to the system manager, the account events handler, every
        // remote account manager and runConnected, so all of them share the callback looper.
        m_handler = new Handler(callbackLooper);
        CommonServiceSource commonSource = new CommonServiceSource(m_context);
        EmailServiceSource emailSource = new EmailServiceSource(m_context);
        // the instant messaging source shares the common service source
        InstantMessagingServiceSource imSource = new InstantMessagingServiceSource(m_context, commonSource);
        PushNotificationsServiceSource pushNotifySource = new PushNotificationsServiceSource(m_context);
        m_commonService = new ServiceHolder<IZ7Common>(m_context, commonSource);
        m_emailService = new ServiceHolder<IZ7Email>(m_context, emailSource);
        m_imService = new ServiceHolder<IZ7DeviceInstantMessagingAPI>(m_context, imSource);
        m_pushNotifyService = new ServiceHolder<IZ7DevicePingAPI>(m_context, pushNotifySource);

        // One alarm register is shared by the autosync and quiet-time handlers, so it must be
        // created before both of them.
        m_alarmRegistry = new AlarmRegister(callbackLooper, m_context);

        mAutoSyncStrategyFactory = new AutosyncStrategyFactory(this);
        mAutoSyncHandler = new AutoSyncHandler(m_alarmRegistry, m_accountManager);

        m_quietTimeHandler = new QuietTimeHandler(m_alarmRegistry, m_accountManager, m_context);

        // Needs both the handler and the common service holder, so it has to come after them.
        m_systemManager = new SystemManagerImpl(m_handler, m_commonService, m_context);

        // Created last because its constructor registers a listener with the system manager.
        mAccountEventsHandler = new AccountEventsHandler(m_handler, m_systemManager, m_accountManager);
    }

    /**
     * Get updates about the content upates
     * @return an account events handler, which updates the accout states based on the content upate events from the service
     */
    public AccountEventsHandler getAccountEventsHandler() {
        return mAccountEventsHandler;
    }

    public ClientAccountManager getAccountManager() {
        return m_accountManager;
    }

    public AutoSyncHandler getAutoSyncHandler() {
        return mAutoSyncHandler;
    }

    public AutosyncStrategyFactory getAutosyncStrategyFactory() {
        return mAutoSyncStrategyFactory;
    }

    Properties getOverrideProperties() {
        return null;
    }

    public QuietTimeHandler getQuietTimeHandler() {
        return m_quietTimeHandler;
    }

    /**
     * Remote account managers keyed by account id; getRemoteAccountManager adds entries and this
     * class never removes them.
     */
    private Map<Integer, RemoteAccountManager> remoteAccountCache = new HashMap<Integer, RemoteAccountManager>();

    public RemoteAccountManager getRemoteAccountManager(int accountId) {
        // Locking the map makes the check and the creation one step, so two threads asking for the
        // same id get one instance. Example: the first call for id 3 creates and stores a manager,
        // and every later call for id 3 returns that same object.
        synchronized (remoteAccountCache) {
            RemoteAccountManager account = remoteAccountCache.get(accountId);
            if (account == null) {
                account = new RemoteAccountManagerImpl(accountId, m_context, m_emailService, m_commonService,
                        m_handler);
                remoteAccountCache.put(accountId, account);
            }
            return account;
        }
    }

    /**
     * Returns a unified instance of {@link SystemManager}
     * 
     * @return the system manager
     */
    public SystemManager getSystemManager() {
        return m_systemManager;
    }

    public boolean isNetworkAvailable() {
        try {
            // The && short-circuits, so the remote service is queried only after the holder
            // reports a connection; otherwise the answer is false.
            return isServiceConnected() && m_commonService.getService().isNetworkAvailable();
        } catch (RemoteException e) {
            // A failed remote call is logged and treated as no network.
            Z7Logger.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    public boolean isRelayConnected() {
        try {
            // Same pattern as the network check: false when disconnected or when the remote call
            // throws.
            return isServiceConnected() && m_commonService.getService().isRelayConnected();
        } catch (RemoteException e) {
            Z7Logger.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    public boolean isRelayless() {
        // Read from the global preferences rather than an account's, and false when the key was
        // never written.
        return Z7DBSharedPreferenceCache.getGlobalSharedPreferences(m_context).getBoolean("is_relayless", false);
    }

    boolean isServiceConnected() {
        return m_commonService.isConnected();
    }

    public void runWhenServiceAvailable(final ServiceCallback<Void> callback) {
        // The callback runs only once the common service is connected, and it receives null
        // because there is no result to pass.
        m_commonService.runConnected(m_handler, new UsingRemote<IZ7Common>() {
            @Override
            public void use(IZ7Common service) throws RemoteException {
                callback.onComplete(null);
            }
        });
    }

    /**
     * Replaces the connectivity handler.
     * 
     * @param handler the new connectivity handler
     */
    void setConnectivityHandler(ConnectivityHandler handler) {
        // The default handler object stays in place; only the handler it delegates to is replaced.
        m_connectivityHandler.setConnectivityHanlder(handler);
    }
}
