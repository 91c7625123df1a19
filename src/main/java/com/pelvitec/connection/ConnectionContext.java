/*
 * Construction runs in a fixed order because each part takes earlier ones. First come the
 * per-connection preferences and their settings wrappers, then the transport with fixed timeouts
 * and a dedicated relay HandlerThread with the TransportConnection on it. Next are the task queue,
 * manager and executor on the caller's looper, the main endpoint driver, the dynamic configuration
 * manager, and last ClientConnectionManager, which the transport and endpoint manager are then
 * pointed back at. Two loopers are in play: relay I/O and the manager run on the new thread's
 * looper, tasks and dynamic configuration on the one passed in. Once built, the object hands out
 * these parts and appContext's services, forwards config outcomes and messages to the manager, and
 * reacts to relay-setting preference changes.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.common.UpgradeUtility;
import com.pelvitec.Z7.common.config.PreferenceStore;
import com.pelvitec.Z7.common.f.ValueSupplier;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.PersistentStore;
import com.pelvitec.Z7.service.settings.AccountInfo;
import com.pelvitec.Z7.service.settings.ServerConfig;
import com.pelvitec.Z7.service.settings.TransportSettings;
import com.pelvitec.Z7.service.settings.UpgradePreferences;
import com.pelvitec.Z7.service.task.QueuingTaskProcessor;
import com.pelvitec.client.RelayChangeListener;
import com.pelvitec.crypto.CryptoUtils;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.util.FeedEntry;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelvitec.Z7.util.Codecs;
import com.pelvitec.Z7.common.alarm.AlarmRegistrar;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.Z7.service.IntentSender;
import com.pelvitec.Z7.service.WakeLock;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.im.ImSettings;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.service.task.TaskQueue;
import com.pelvitec.Z7.shared.QuietTimeSettings;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.contact.AppContext;
import com.pelvitec.validation.ValidationSettings;
import com.pelvitec.dynamicconfig.DynamicConfigurationListener;
import com.pelvitec.dynamicconfig.DynamicConfigurationManager;
import com.pelvitec.dynamicconfig.DynamicConfigurationSettings;
import com.pelvitec.c.endpoint.ConnectedEndpointConnection;
import com.pelvitec.c.endpoint.EndpointConnection;
import com.pelvitec.c.endpoint.EndpointConnectionManager;
import com.pelvitec.provisioning.ActivityTransport;
import com.pelvitec.provisioning.FilterTransport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Per-connection wiring. It builds the settings, relay thread, task queues, endpoint driver and
 * ClientConnectionManager for one connectionId, and relays preference and config callbacks to the
 * manager.
 */
public class ConnectionContext implements SharedPreferences.OnSharedPreferenceChangeListener, DynamicConfigurationListener, MessageSink {
    /**
     * Preference keys that onSharedPreferenceChanged treats as relay settings; only relay_address
     * and brand_id also wipe the stored relay info.
     */
    private static final ArrayList RELAY_SETTING_KEYS;
    public static int maxRetries;
    /**
     * Selects this connection's client preferences and upgrade config, and suffixes the relay
     * thread's name.
     */
    private int connectionId;
    /**
     * Shares the main driver's endpoint manager, connector, task manager and keepalive provider
     * for endpoints created later.
     */
    private ConnectionFactory connectionFactory;
    /**
     * Runs on the relay HandlerThread's looper, not on the looper given to the constructor.
     */
    private TransportConnection connector;
    private final EndpointConnectionManager endpointConnectionManager;
    private final AppContext appContext;
    private final ServerConfig relayConfig;
    private final TransportSettings transportSettings;
    private final AccountInfo accountInfo;
    /**
     * The caller's looper; it serves the task queue, task manager and dynamic configuration, not
     * relay I/O.
     */
    private Looper looper;
    /**
     * Null until setListener is called; onSharedPreferenceChanged skips the reset while it is
     * null.
     */
    private RelayChangeListener listener;

    /**
     * Package-private so KeepaliveIntervalProvider can read it on each call.
     */
    final KeepaliveConfiguration keepaliveConfig;
    /**
     * One provider shared by the main endpoint driver and every connected endpoint from
     * connectionFactory.
     */
    private final ValueSupplier keepaliveIntervalProvider;
    private final ImSettings imSettings;
    private final TaskQueue taskQueue;
    private final TaskManager taskManager;
    private final LegacyTaskExecutor taskExecutor;
    private final ActivityTransport transport;
    private final DynamicConfigurationManager dynamicConfigManager;
    private final UpgradePreferences upgradePreferences;
    private final EndpointConnection endpointConnection;
    /**
     * Assigned only after every part it takes is built; the transport and endpoint manager are
     * wired to it afterwards.
     */
    private final ClientConnectionManager manager;

    static {
        maxRetries = 15;
        RELAY_SETTING_KEYS = new ArrayList(Arrays.asList(new String[]{"brand_id", "relay_address", "relay_port", "gsd_address", "service_discovery_enabled"}));
    }

    public ConnectionContext(int connectionId, AppContext appContext, ServerConfig relayConfig, TransportSettings transportSettings, AccountCache accountCache, QueuingTaskProcessor taskProcessor, Looper looper, AccountInfo accountInfo) {
        Z7Preferences preferences;
        this.connectionId = connectionId;
        this.appContext = appContext;
        this.relayConfig = relayConfig;
        this.transportSettings = transportSettings;
        this.accountInfo = accountInfo;
        this.looper = looper;
        // Every settings wrapper below reads the same per-connection preferences through one
        // PreferenceStore.
        preferences = PreferencesFactory.getClientPreferences(appContext.getContext(), connectionId);
        PreferenceStore prefStore = new PreferenceStore(preferences);
        this.keepaliveConfig = new KeepaliveConfiguration(prefStore);
        this.imSettings = new ImSettings(prefStore);
        QuietTimeSettings quietTimeSettings = new QuietTimeSettings(prefStore);
        DynamicConfigurationSettings dynamicConfigSettings = new DynamicConfigurationSettings(prefStore);
        ValidationSettings validationSettings = new ValidationSettings(prefStore);
        // Relay-setting changes in these preferences from now on reach onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);
        this.keepaliveIntervalProvider = new KeepaliveIntervalProvider(this);
        // Connection and listener start as null and are filled in once the manager exists.
        this.transport = new ActivityTransport(null, null, transportSettings);
        // Timeouts in milliseconds: 44000 is 44 s, 135000 is 135 s, 1800000 is 30 min.
        this.transport.setLinkKeepaliveTimeout(44000);
        this.transport.setDeliveryTimeout(135000);
        this.transport.setRequestTimeout(1800000);
        this.transport.setWakeLock(this.appContext.getWakeLock());
        // One relay thread per connection, named by connectionId. It is started before getLooper,
        // which for a started HandlerThread waits until its looper exists.
        HandlerThread handlerThread = new HandlerThread("Z7ClientConnectionManager." + connectionId);
        handlerThread.start();
        Looper relayLooper = handlerThread.getLooper();
        // Reads the same relayConfig, so relay changes there reach the socket at its next open.
        ClientConnection connection = new ClientConnection(this.relayConfig);
        this.connector = new TransportConnection(connection, this.transport, relayLooper, this.appContext.getWakeLock());
        // Task work runs on the caller's looper; all three task objects wrap one another in this
        // order.
        this.taskQueue = new TaskQueue(looper, this.appContext.getWakeLock(), this);
        this.taskManager = new TaskManager(this.taskQueue, taskProcessor, looper);
        this.taskExecutor = new LegacyTaskExecutor(this.taskManager);
        this.endpointConnectionManager = new EndpointConnectionManager();
        // The main driver uses request id 0; further connected endpoints come from connectionFactory
        // with caller-chosen ids.
        this.endpointConnection = new ConnectedEndpointConnection(this.endpointConnectionManager, this.connector, this.taskManager, this.keepaliveIntervalProvider, this.appContext.getInactivityHandler(), (byte) 0);
        // Receives this object as its listener, so onConfigFailed and onConfigApplied arrive here
        // and are passed to the manager.
        this.dynamicConfigManager = new DynamicConfigurationManager(this.appContext, this.endpointConnection, looper, this, dynamicConfigSettings, validationSettings, this.keepaliveConfig, quietTimeSettings, transportSettings);
        // Built after dynamicConfigManager, connector and settings because it takes them all; listeners are
        // added only once it exists.
        this.manager = new ClientConnectionManager(connectionId, this.appContext, relayConfig, this.taskExecutor, this.keepaliveConfig, validationSettings, this.dynamicConfigManager, transportSettings, this.connector, accountCache, relayLooper, accountInfo);
        // Back-links that could not be made earlier because the manager did not exist yet.
        this.transport.setConnection(this.manager);
        this.endpointConnectionManager.attach(this.manager);
        // Transport activity goes to the manager's keepalive manager.
        this.transport.setListener(this.manager.getKeepaliveManager());
        // Built from the config for this connectionId and handed to UpgradeUtility through a
        // static setter, not per instance.
        this.upgradePreferences = new UpgradePreferences(this.appContext.getConfigFactory().getConfig(this.connectionId));
        UpgradeUtility.setPreferences(this.upgradePreferences);
        this.connectionFactory = new ConnectionFactory(this.endpointConnectionManager, this.appContext.getInactivityHandler(), this.taskManager, this.keepaliveIntervalProvider, this.connector);
    }

    public FilterTransport getTransport() {
        return this.transport;
    }

    public TransportSettings getTransportSettings() {
        return this.transportSettings;
    }

    public ClientConnectionManager getConnectionManager() {
        return this.manager;
    }

    public TaskQueue getTaskQueue() {
        return this.taskQueue;
    }

    public TaskManager getTaskManager() {
        return this.taskManager;
    }

    public ConnectionFactory getConnectionFactory() {
        return this.connectionFactory;
    }

    /**
     * Null or empty input is returned unchanged, since TextUtils.isEmpty is true for both. Other
     * input is read as hex, decrypted with the transport settings' key and decoded with the
     * platform charset. A null decrypt result yields "" rather than the ciphertext.
     */
    public String decrypt(String ciphertext) {
        byte[] key = this.transportSettings.getEncryptionKey();
        String plaintext = ciphertext;
        if (!TextUtils.isEmpty(ciphertext)) {
            byte[] ciphertextArr = Codecs.hexToBytes(ciphertext);
            ciphertextArr = CryptoUtils.decrypt(key, ciphertextArr);
            if (ciphertextArr != null) {
                plaintext = new String(ciphertextArr);
            } else {
                plaintext = "";
            }
        }
        return plaintext;
    }

    public Context getContext() {
        return this.appContext.getContext();
    }

    public AccountInfo getAccountInfo() {
        return this.accountInfo;
    }

    public ServerConfig getServerConfig() {
        return this.relayConfig;
    }

    public PersistentStore getPersistentStore(int accountId, int emailAppScope) {
        return this.appContext.getStore(accountId, emailAppScope);
    }

    public EngineBridge getEngineBridge() {
        return this.appContext.getCallbackSender();
    }

    public InactivityHandler getDispatcher() {
        return this.appContext.getInactivityHandler();
    }

    public Handler getHandler() {
        return this.appContext.getHandler();
    }

    public IntentSender getIntentSender() {
        return this.appContext.getIntentSender();
    }

    public UpgradePreferences getUpgradePreferences() {
        return this.upgradePreferences;
    }

    public WakeLock getServiceCondition() {
        return this.appContext.getWakeLock();
    }

    public LegacyTaskExecutor getTaskExecutor() {
        return this.taskExecutor;
    }

    /**
     * Builds a text report: a timestamped header, version, brand, relay address:port, GSD URL,
     * locale, device model and OS version, then one line per account row from the accounts
     * provider. A null cursor leaves the Accounts section empty.
     */
    public String getClientInfo() {
        StringBuilder report = new StringBuilder();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        report.append("Z7 client information, generated at ").append(formatter.format(new Date())).append(":\n");
        Context context = this.appContext.getContext();
        report.append("Version: ").append(this.relayConfig.getVersion()).append("\n");
        report.append("Brand: ").append(this.relayConfig.getBrandId()).append("\n");
        String relayAddress = this.relayConfig.getRelayAddress();
        int relayPort = this.relayConfig.getRelayPort();
        report.append("Relay address: ").append(relayAddress).append(":").append(relayPort).append("\n");
        report.append("GSD URL: ").append(this.relayConfig.getGsdAddress()).append("\n");
        report.append("Phone locale: ").append(Locale.getDefault()).append("\n");
        report.append("Phone model: ").append(Build.MODEL).append("\n");
        report.append("Phone OS version: ").append(Build.VERSION.RELEASE).append("\n");
        report.append("Feed/SNS Service Date: ").append("2010-08-10").append("\n");
        report.append("Accounts:\n");
        // Cursor indexes below follow this order: 0 name, 1 user_name, 2 endpoint, 3 email, 4
        // status, 5 status2, 6 scope, 7 account_id, 8 mode.
        String[] projection = new String[]{"name", "user_name", "endpoint", "email", "status", "status2", "scope", "account_id", "mode"};
        Cursor cursor = context.getContentResolver().query(Accounts.accountsUri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // A scope of 5 selects the IM branch, which shows user_name instead of
                        // email and omits scope and mode.
                        boolean isIm = cursor.getInt(6) == 5;
                        report.append("  Account id ").append(cursor.getInt(7)).append(", connector 7TP ").append(cursor.getString(2)).append(": ").append(cursor.getString(0));
                        StringBuilder append = report.append(" (");
                        append.append(cursor.getString(isIm ? 1 : 3)).append(")");
                        // status2 (index 5) is printed under the label 'is account online'.
                        report.append(", status: ").append(cursor.getInt(4)).append(", is account online ").append(cursor.getInt(5));
                        if (isIm) {
                            report.append(", IM");
                        } else {
                            report.append(", Email: Scope: ").append(cursor.getInt(6)).append(", Type: ").append(cursor.getInt(8));
                        }
                        report.append("\n");
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closed in finally so a failing getter does not leave the cursor open.
                cursor.close();
            }
        }
        return report.toString();
    }

    public AlarmRegistrar getAlarmRegistrar() {
        return this.appContext.getAlarmRegistrar();
    }

    public String getClientIdentifier() {
        return this.relayConfig.getExternalLogPath();
    }

    public ImSettings getImSettings() {
        return this.imSettings;
    }

    /**
     * Feed entries go to the dynamic configuration manager, not to the manager.
     */
    public void submit(FeedEntry data) {
        this.dynamicConfigManager.submit(data);
    }

    @Override
    public void onConfigFailed() {
        // Both config outcomes are forwarded to the manager unchanged.
        this.manager.onConfigFailed();
    }

    @Override
    public void onConfigApplied(boolean dataSourceChanged) {
        this.manager.onConfigApplied(dataSourceChanged);
    }

    @Override
    public void deliver(Message msg, boolean onDisconnect) {
        // Passes the offline flag through; the manager decides how to use it.
        this.manager.deliver(msg, onDisconnect);
    }

    public int getConnectionId() {
        return this.connectionId;
    }

    public void setListener(RelayChangeListener listener) {
        this.listener = listener;
    }

    /**
     * A key outside RELAY_SETTING_KEYS, null included, does nothing. For relay_address or brand_id
     * the listener is told to reset and the relay info is cleared and saved first, so the relay
     * request scheduled next starts from empty relay info. For example, a relay_port change only
     * reschedules the request and keeps the stored relay info.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (RELAY_SETTING_KEYS.contains(key)) {
            Z7Logger.info("ConnectionContext", "Relay address has changed.");
            boolean clearSecurePrefs = "relay_address".equals(key) || "brand_id".equals(key);
            if (clearSecurePrefs) {
                if (this.listener != null) {
                    this.listener.resetClient();
                }
                Z7Logger.info("ConnectionContext", "Resetting relay keys.");
                this.transportSettings.clearRelayInfo();
                this.transportSettings.save();
            }
            this.manager.scheduleRelayRequest(true);
        }
    }

    public int getServiceState() {
        return this.appContext.nextAccountId();
    }

    /**
     * Returns the caller's looper, not the relay thread's.
     */
    public Looper getLooper() {
        return looper;
    }
}
