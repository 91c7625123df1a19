/*
 * Models one account of the sync client: its stored fields, its connection endpoint, a level for
 * each service, and one sync content handler per syncable service. A session must be attached
 * first, through the session constructor or through initialize. That step builds the endpoint
 * connection, the data cache and the preference listeners, and most other methods need them.
 * Service levels arrive from the server through processServiceAdvertisement and setServiceState,
 * and setServiceStateExternal mirrors them into the Android sync framework. User toggles made
 * there come back through updateServiceStatesFromExternal, which uses activeStates and
 * pendingStates to track requests still in flight. Status and endpoint changes are written to the
 * accounts provider and broadcast as intents and engine callbacks.
 */
package com.pelvitec.Z7.service.account;
import com.pelvitec.sync.SyncItem;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.Z7FeatureGate;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.config.Configuration;
import com.pelvitec.Z7.common.config.EmailFeatures;
import com.pelvitec.Z7.common.config.PreferenceStore;
import com.pelvitec.Z7.common.config.ReadOnlyConfiguration;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.CalendarFolders;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.contract.ServiceInfo;
import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.Z7.service.ErrorNotifier;
import com.pelvitec.Z7.service.attachment.AttachmentDownloader;
import com.pelvitec.Z7.service.attachment.GenericAttachmentDownloader;
import com.pelvitec.Z7.service.im.InstantMessagingService;
import com.pelvitec.Z7.service.reporting.ReportComponents;
import com.pelvitec.Z7.service.settings.PushQuietTimeSettings;
import com.pelvitec.Z7.service.settings.CalendarSettings;
import com.pelvitec.Z7.service.settings.ContactSettings;
import com.pelvitec.Z7.service.settings.EmailSettings;
import com.pelvitec.Z7.service.settings.FeedSettings;
import com.pelvitec.Z7.service.settings.HiddenPreferenceSettings;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.Z7.service.settings.SettingsStorageHandler;
import com.pelvitec.Z7.service.task.InactivityConfig;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.TaskQueue;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.ChangeListener;
import com.pelvitec.Z7.shared.FolderViewPreferences;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.Z7SettingKey;
import com.pelvitec.Z7.util.ByteSource;
import com.pelvitec.Z7.util.Codecs;
import com.pelvitec.Z7.util.TokenByteSource;
import com.pelvitec.contact.BaseService;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.connection.ConnectionFactory;
import com.pelvitec.connection.ConnectionListener;
import com.pelvitec.connection.ConnectionType;
import com.pelvitec.c.endpoint.EndpointConnection;
import com.pelvitec.c.endpoint.EndpointState;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.util.Serializer;
import com.pelvitec.crypto.CryptoUtils;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportProfile;
import com.pelvitec.report.Consumer;
import com.pelvitec.setting.ServiceSetupHandler;
import com.pelvitec.setting.ServiceState;
import com.pelvitec.setting.SettingSink;
import com.pelvitec.sync.BooleanIntKey;
import com.pelvitec.sync.CalendarItem;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.ItemOperation;
import com.pelvitec.sync.LogChangeMerger;
import com.pelvitec.sync.MailSyncServiceInfo;
import com.pelvitec.sync.SyncContentHandler;
import com.pelvitec.sync.SyncDefaults;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.SyncService;
import com.pelvitec.mail.data.EmailData;
import com.pelvitec.mail.data.MeetingRequestData;
import com.pelvitec.transfer.TransferFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the service setup callbacks (collectServiceStates, getServiceState, setServiceState,
 * processServiceAdvertisement, ackServiceState), which the settings layer invokes while it
 * negotiates service levels with the server for this account.
 */
public class Z7Account implements ServiceSetupHandler {
    /**
     * Content ids walked by initialize, refreshServiceStates and collectServiceStates. The list
     * order is the order in which collectServiceStates appends states, so reordering it changes
     * the order of what is reported.
     */
    public static final List SERVICE_IDS = Collections.unmodifiableList(Arrays.asList(new Short[]{
            (short) 256, (short) 261, (short) 258, (short) 257, (short) 283, (short) 282, (short) 284}));
    /**
     * Ids whose enabled flag updateServiceStatesFromExternal reads back from the platform sync
     * settings; getSyncState maps these to ContentResolver auto-sync flags.
     */
    public static final List SYNCABLE_SERVICE_IDS = Collections.unmodifiableList(Arrays.asList(new Short[]{
            (short) 258, (short) 257}));
    public static String ACCOUNTS_NAME = "Z7Accounts";
    protected ClientContext session;
    public TransportProfile accountSettings;
    public String accountName;
    public String accountType;
    public int accountId;
    public String nickname;
    public String username;
    /**
     * Hex text produced by setPassword from the encrypted bytes; getPassword hands it to the
     * session to decrypt, so the plain password is not kept in a field.
     */
    private String encryptedPassword;
    public String email;
    public String displayName = "";
    public boolean rememberPassword = false;
    /**
     * Account status byte. statusName gives the labels, for example 1 NEW, 2 REGISTERED, 3
     * LOGGED_IN, 4 REQUIRES_RELOGIN, 5 REMOVING and 6 EXPIRED. Change it through setStatus so the
     * provider row and the listeners stay in step.
     */
    public byte status;
    protected AccountDataCache services;
    protected AttachmentDownloader syncHelper;
    public String isp = "";
    public int kind;
    /**
     * Endpoint state: 0 before the first change, 1 when the endpoint is up and 2 when it is down,
     * as the log messages in setEndpointState show.
     */
    public byte endpointState;
    private EndpointState connection;
    private EngineBridge broadcaster;
    public String syncKey;
    public long lastSyncTime;
    public int syncInterval;
    public boolean pushEnabled = false;
    public int securityType;
    public boolean ignoreCert;
    private TransportAddress endpoint;
    /**
     * Maps a Short content id to its ServiceState. A missing key reads as level -1 (unavailable)
     * in getServiceState, while collectServiceStates reports a missing key as level 0.
     */
    protected HashMap serviceStates;
    /**
     * Maps a Short content id to the Byte level last requested through requestServiceState (or
     * submitted from updateServiceStatesFromExternal) that the server has not yet confirmed
     * through setServiceState.
     */
    protected HashMap activeStates;
    /**
     * Maps a Short content id to a Byte level the user asked for while another request for that
     * service was still active. setServiceState applies it once the active one is confirmed.
     */
    protected HashMap pendingStates;
    private Z7ClientSettingsMediator serviceManager;
    private TransferFactory transferFactory;
    private boolean busy;
    public String serverName;
    private Bundle extras;
    private Account account;
    private TokenByteSource emailSettings;
    /**
     * Guards startServices so that the mediator is created and registered on the transport only
     * once per instance.
     */
    private boolean servicesStarted;
    private ReportComponents reporter;
    InactivityConfig inactivityConfig;
    private TaskQueue dispatcher;
    private SyncTimeListener serviceListener;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    public int providerId = -1;
    int sourceId;
    /**
     * Chosen by the constructor. When true, startServices connects the endpoint right after
     * registering the mediator.
     */
    private boolean connectOnStart;
    private static final ReportComponents DEFAULT_REPORTER = new ReportComponents(null);
    /**
     * Cache of the datastore_count column, keyed by Integer content id. getDataStoreCount fills it
     * lazily, setDataStoreCount overwrites it, and deactivating a service removes its entry.
     */
    private final ConcurrentHashMap dataStoreCounts;
    /**
     * Maps a Short content id to its SyncContentHandler. Only ensureDataStore adds entries, and
     * only for stores the cache reports as syncable, so a missing key means no handler was built.
     */
    private final HashMap dataStores;

    /**
     * Turns a status byte into a label for log lines only. Any value outside 0 to 8 yields
     * "unknown value".
     */
    public static String statusName(byte status) {
        String statusName;

        switch (status) {
            case 3:
                statusName = "LOGGED_IN";
                break;
            case 4:
                statusName = "REQUIRES_RELOGIN";
                break;
            case 5:
                statusName = "REMOVING";
                break;
            case 0:
                statusName = "UNKNOWN";
                break;
            case 2:
                statusName = "REGISTERED";
                break;
            case 1:
                statusName = "NEW";
                break;
            case 6:
                statusName = "EXPIRED";
                break;
            case 7:
                statusName = "SYNCING";
                break;
            case 8:
                statusName = "RELOGIN_NOT_POSSIBLE";
                break;
            default:
                statusName = "unknown value";
                break;
        }

        return statusName;
    }

    /**
     * Shared initialisation for both public constructors: empty maps, listeners bound to this
     * instance, an undefined sync interval (-1) and endpoint state 0. The session is not set here,
     * so nothing that touches it may run yet.
     */
    private Z7Account(boolean connectOnStart, int accountId, int sourceId, byte status) {
        this.serverName = "";
        this.syncKey = "";
        this.securityType = 0;
        this.ignoreCert = false;
        this.serviceStates = new HashMap();
        this.activeStates = new HashMap();
        this.pendingStates = new HashMap();
        this.endpointState = 0;
        this.servicesStarted = false;
        this.lastSyncTime = 0L;
        this.syncInterval = -1;
        this.serviceListener = new SyncTimeListener(this);
        this.prefsListener = new AutosyncSettingsListener(this);
        this.accountId = accountId;
        this.sourceId = sourceId;
        this.status = status;
        this.connectOnStart = connectOnStart;
        this.dataStores = new HashMap(3);
        this.dataStoreCounts = new ConcurrentHashMap();
    }

    /**
     * Builds the platform Account lazily, and only when both the name and the type are non-empty.
     * Until setAmAccount or the constructor supplies them it returns null, and callers such as
     * getSyncState and setServiceStateExternal treat null as "not bound yet".
     */
    public Account getAccount() {
        if (this.account == null && !TextUtils.isEmpty(this.accountName) && !TextUtils.isEmpty(this.accountType)) {
            this.account = new Account(accountName, accountType);
        }

        return this.account;
    }

    /**
     * Rebuilds an account from stored fields with no session attached. The delegated constructor
     * sets status 2, which the status argument then overwrites. initialize must run before any
     * method that uses the session or the connection.
     */
    public Z7Account(String nickname, int accountId, int providerId, boolean pushEnabled, boolean rememberPassword, String username, String encryptedPassword, TransportAddress endpoint, String email, String displayName, byte status,
                     String isp, int kind, String syncKey, long lastSyncTime, int syncInterval, int securityType, boolean ignoreCert, boolean ok,
                     String serverName, int sourceId, String accountType, String accountName) {
        this(false, accountId, sourceId, (byte) 2);
        this.accountType = accountType;
        this.accountName = accountName;
        this.nickname = nickname;
        this.serverName = serverName;
        this.providerId = providerId;
        this.pushEnabled = pushEnabled;
        this.rememberPassword = rememberPassword;
        this.username = username;
        this.encryptedPassword = encryptedPassword;
        this.email = email;
        this.displayName = displayName;
        this.status = status;
        this.isp = isp;
        this.kind = kind;
        this.syncKey = syncKey;
        this.lastSyncTime = lastSyncTime;
        this.syncInterval = syncInterval;
        this.securityType = securityType;
        this.ignoreCert = ignoreCert;
        this.endpoint = endpoint;
    }

    /**
     * Creates an account with a session attached at once, starting at status 1 (NEW).
     * connectOnStart decides whether startServices connects immediately.
     */
    public Z7Account(ClientContext session, boolean connectOnStart, int accountId, int sourceId) {
        this(connectOnStart, accountId, sourceId, (byte) 1);
        this.attachSession(session);
    }

    @Override
    public String toString() {
        return "[Z7Account][" + this.nickname + " id:" + this.accountId + "]";
    }

    public EndpointState getConnection() {
        return this.connection;
    }

    public EndpointConnection getConnectionInfo() {
        return this.connection.getConnection();
    }

    /**
     * Sends presence on the endpoint unless the account is expired (status 6); force sends it even
     * then. setStatus calls this with force false on every account when one expires, which skips
     * the expired one itself.
     */
    public void reconnect(boolean force) {
        if (force || !isExpired()) {
            getConnectionInfo().sendPresence();
        }
    }

    private boolean isExpired() {
        return this.status == 6;
    }

    /**
     * Maps the flag onto endpoint state 1 (up) or 2 (down) and lets setEndpointState handle the
     * side effects.
     */
    public void setEndpointEnabled(boolean enable, boolean userActivated) {
        if (!enable) {
            this.setEndpointState((byte) 2);
        } else {
            this.setEndpointState((byte) 1);
        }
    }

    /**
     * Submits one send-pending-changes job per registered content handler to the session's task
     * executor, passing the handler's service info. Null entries in the map are skipped.
     */
    private void sendPendingTransactions() {
        Z7Logger.fine("Z7Account", "Sending pending TXs and attachments for " + this.nickname);
        for (SyncService dataStore : (Collection<SyncService>) this.getDataStores()) {
            if (dataStore != null) {
                this.getSyncScheduler().submitSendPendingChanges(this, (MailSyncServiceInfo) dataStore.getServiceInfo(), false);
            }
        }
    }

    /**
     * Only a real change of state has an effect, so repeating the same state sends no duplicate
     * callback. Going up may activate missing required services and flush pending work, and every
     * change notifies the engine bridge.
     */
    public void setEndpointState(byte newState) {
        // Silencing an IM, feed or ping endpoint while the connection manager is connected is
        // logged as severe, but the state is still applied below.
        if (newState == 2 && this.session.getConnectionManager().isConnected()
                && (this.isMyLifeType() || this.isImAccount() || this.isPingAccount())) {
            Z7Logger.severe("Z7Account", "should not silence IM/Feed/Ping endpoint if connection is up " + this);
        }

        if (this.endpointState != newState) {
            byte prevState = this.endpointState;
            this.endpointState = newState;
            if (this.endpointState == 1 && (prevState == 2 || prevState == 0)) {
                Z7Logger.info("Z7Account", "Endpoint corresponding to account " + this.nickname + " is up, account status " + statusName(this.status));
            } else if (this.endpointState == 2 && (prevState == 1 || prevState == 0)) {
                Z7Logger.info("Z7Account", "Endpoint corresponding to account " + this.nickname + " is down");
            }

            // When the endpoint comes up, services that provisioning did not activate are
            // requested now. An email-kind account with no handler for 256 gets 256 and 261, and a
            // kind-5 account with no cached store 283 gets 283.
            if (newState == 1) {
                List reqServices = null;
                if (this.isEmailAccount() && !this.dataStores.containsKey((short) 256)) {
                    reqServices = new ArrayList();
                    reqServices.add(Short.valueOf((short) 256));
                    reqServices.add(Short.valueOf((short) 261));
                } else if (this.isMyLifeType() && this.services.peekStore((short) 283) == null) {
                    reqServices = new ArrayList();
                    reqServices.add(Short.valueOf((short) 283));
                }

                if (reqServices != null) {
                    Z7Logger.info("Z7Account", "the required services were not activated during the provision. Services: " + reqServices);
                    this.activateServices(reqServices);
                }
            }

            // Pending transactions go out only when the endpoint is up and the status is 3
            // (LOGGED_IN). setStatus has the mirror check, so whichever of the two conditions
            // becomes true second triggers the send.
            if (newState == 1 && this.status == 3) {
                this.sendPendingTransactions();
            }

            this.broadcaster.send(this.broadcaster.createBundle(CallbackType.Z7_NOTIFY_ENDPOINT_STATUS_CHANGED.getValue(), this.accountId), this.sourceId);
        }
    }

    /**
     * Status 4 is handled even when it is unchanged, so a repeated relogin-required report still
     * runs the follow-up logic and broadcasts again. handleStatusChange itself only logs when the
     * old and new values are equal.
     */
    public void setStatus(byte newStatus) {
        byte oldStatus = this.status;
        this.status = newStatus;
        if (oldStatus != newStatus || newStatus == 4) {
            Z7Logger.finest("Z7Account", "account status changed " + statusName(newStatus) + " prev:" + (int) oldStatus);
            this.handleStatusChange(newStatus, oldStatus);
            if (this.endpointState == 1 && this.status == 3) {
                this.sendPendingTransactions();
            } else if (this.isExpired()) {
                for (Z7Account other : (Collection<Z7Account>) this.session.getAccountList().getAllAccounts()) {
                    other.reconnect(false);
                }

                ErrorNotifier.sendErrorNotification(this.session.getMessageHandler(), this.session.getContext(), ErrorCode.ACCOUNT_EXPIRED);
            }

            // Leaving the expired state (6) posts message code 43 to the session's message
            // handler.
            if (oldStatus == 6) {
                Message.obtain(this.session.getMessageHandler(), 43).sendToTarget();
            }

            this.broadcastStatusUpdated();
        }
    }

    /**
     * Broadcasts the account id and current status through the session broadcaster, scoped to this
     * account's sourceId.
     */
    public void broadcastStatusUpdated() {
        Z7Logger.finest("Z7Account", "broadcastStatusUpdated");
        Intent intent = new Intent("com.valrevio.Z7.ACCOUNT_STATUS_UPDATED");
        intent.putExtra("account_id", Integer.valueOf(this.accountId));
        intent.putExtra("account_status", Byte.valueOf(this.status));
        session.getBroadcaster().broadcast(intent, sourceId);
    }

    /**
     * Carries only the account id, and is sent after setEmail or setNickname changed the provider
     * row. Listeners must reload the other fields themselves.
     */
    private void broadcastInfoUpdated() {
        Z7Logger.finest("Z7Account", "broadcastInfoUpdated");
        Intent intent = new Intent("com.valrevio.Z7.ACCOUNT_INFO_UPDATED");
        intent.putExtra("account_id", Integer.valueOf(this.accountId));
        session.getBroadcaster().broadcast(intent, sourceId);
    }

    /**
     * On a real transition it writes status, is_expired and the current connection flag (status2)
     * into this account's provider row, then sends callbacks that depend on the transition. Equal
     * values only produce a log line.
     */
    private void handleStatusChange(byte newValue, byte oldValue) {
        Z7Logger.finest("Z7Account", "accountStatusChanged : " + (int) oldValue + " -> " + (int) newValue + " Account:" + this);
        EngineBridge bridge = this.broadcaster;

        if (newValue == oldValue) {
            Z7Logger.finest("Z7Account", "status did not change.:" + (int) newValue);
        } else {
            this.broadcaster.send(this.broadcaster.createBundle(CallbackType.Z7_NOTIFY_ACCOUNT_STATUS_CHANGED.getValue(), this.accountId), this.sourceId);
            ContentValues val = new ContentValues();
            val.put("status", Byte.valueOf(newValue));
            val.put("is_expired", Boolean.valueOf(newValue == 6));
            val.put("status2", Integer.valueOf(this.isConnected() ? 1 : 0));
            this.session.getContext().getContentResolver().update(Accounts.accountsUri, val, "account_id=" + this.accountId, null);
            // Reaching 2 (REGISTERED) on an account that is neither IM nor ping emits two
            // callbacks: code 98 carrying the user info, then an account-added callback carrying a
            // clone of the first bundle as its payload.
            if (newValue == 2) {
                Z7Logger.fine("Z7Account", "Login completed.");
                if (!this.isImAccount() && !this.isPingAccount()) {
                    Bundle userInfo = new Bundle();
                    userInfo.putString("nickname", this.nickname);
                    userInfo.putString("username", this.username);
                    userInfo.putString("email", this.email);
                    userInfo.putInt("account_id", this.accountId);
                    userInfo.putString("isp", this.isp);
                    userInfo.putString("email", this.email);
                    userInfo.putBoolean("is_email_scope", this.isEmailAccount());
                    Bundle callbackBundle = bridge.createCallbackBundle(98, 4, this.accountId, null, userInfo);
                    bridge.send(callbackBundle, this.getSourceId());
                    Bundle eventInUIThread = (Bundle) callbackBundle.clone();
                    bridge.send(bridge.createCallbackBundle(CallbackType.Z7_CALLBACK_ACCOUNT_ADDED.getValue(), 4, this.accountId, eventInUIThread, null),
                            this.getSourceId());
                }
            } else if (newValue == 5) {
                // Entering REMOVING (5) sends the account-removed callback followed by code 80.
                bridge.send(bridge.createBundle(CallbackType.Z7_CALLBACK_ACCOUNT_REMOVED.getValue(), this.accountId), this.getSourceId());
                bridge.send(bridge.createBundle(80, this.accountId), this.getSourceId());
            }

            // Code 88 is sent both when entering and when leaving status 4, so listeners see the
            // relogin-required flag toggle in both directions. Both branches cannot fire at once
            // because the values differ here.
            if (oldValue == 4) {
                bridge.send(bridge.createBundle(88, this.accountId), this.getSourceId());
            }

            if (newValue == 4) {
                bridge.send(bridge.createBundle(88, this.accountId), this.getSourceId());
            }
        }
    }

    /**
     * The endpoint is set on the connection first, because refreshDataStores reads it back from
     * there to update the mediator, the transfer factory and each handler's service info.
     */
    public void updateParams(TransportAddress configParams) {
        this.getConnectionInfo().setEndpoint(configParams);
        this.refreshDataStores();
    }

    /**
     * Connects, or disconnects with the flag true, and returns the argument so callers can log the
     * decision, as setServiceState does.
     */
    public boolean setOnline(boolean online) {
        if (online) {
            this.connection.connect();
        } else {
            this.connection.disconnect(true);
        }

        return online;
    }

    /**
     * Runs once. It creates the settings mediator for the connection's endpoint, points it at the
     * host transport and registers it there under the account id and content id 255. The account
     * id is narrowed to a byte, so only its low 8 bits are used, for example 300 becomes 44. It
     * needs attachSession to have run.
     */
    public void startServices() {
        if (!this.servicesStarted) {
            this.serviceManager = this.createServiceManager(this.session, this.getConnectionInfo().getEndpoint());
            FilterTransport transport = this.session.getClientHost().getTransport();
            this.serviceManager.setTransport((String) null, transport);
            this.serviceManager.setAccount(this);
            transport.registerHandler((byte) this.accountId, (short) 255, this.serviceManager);
            if (this.connectOnStart) {
                this.connection.connect();
            }

            this.servicesStarted = true;
        }
    }

    /**
     * Hook for subclasses that need a different mediator. The default binds the mediator to this
     * account and the given endpoint.
     */
    protected Z7ClientSettingsMediator createServiceManager(ClientContext session, TransportAddress endpoint) {
        return new Z7ClientSettingsMediator(session, this, endpoint);
    }

    /**
     * True only after startServices ran and the data cache has finished initAll, which getServices
     * triggers.
     */
    public boolean isReady() {
        return this.servicesStarted && this.services != null && this.services.initialized;
    }

    /**
     * Builds a handler only when none exists for the id and the cache finds a store that reports
     * itself syncable. Otherwise no entry is added and getServiceDataStore returns null for that
     * id. The service info wraps the account list, transport, endpoint and this account, and the
     * item operation merges log changes for the id.
     */
    private void ensureDataStore(short contentId) {
        if (!this.dataStores.containsKey(contentId)) {
            SyncStoreBase store = this.services.findStore(contentId);
            Z7Logger.fine("Z7Account", "DataStore:" + store);
            if (store != null && store.isSyncable()) {
                SyncDataStore dataStore = (SyncDataStore) store;
                SyncContentHandler contentHandler = this.createDataStore(contentId, dataStore, new MailSyncServiceInfo(this.session.getAccountList(), this.session.getClientHost().getTransport(), this.getConnectionInfo().getEndpoint(),
                        this, contentId, null, dataStore, dataStore, SyncDefaults.ZERO), new ItemOperation(this.services, new LogChangeMerger(), contentId));
                this.dataStores.put(contentId, contentHandler);
            }
        }
    }

    /**
     * Hook for subclasses. The default handler is built with SyncDefaults.ZERO and the final flag
     * true.
     */
    protected SyncContentHandler createDataStore(short contentId, SyncDataStore dataStore, MailSyncServiceInfo info, ItemOperation op) {
        return new SyncContentHandler(this.session, SyncDefaults.ZERO, null, dataStore, info, op, true);
    }

    /**
     * Only drops the handler from the map. Callers flush and delete the store in the cache
     * themselves, as setServiceState does.
     */
    public void removeDataStore(short contentId) {
        this.dataStores.remove(Short.valueOf(contentId));
    }

    /**
     * Batches the activations: pending flags are reset and a batch begins, each id not already at
     * level 1 is requested, then the mediator is submitted once for a setting sync. It uses
     * serviceManager directly, so startServices must have run before it.
     */
    public void activateServices(List services) {
        this.serviceManager.resetPending();
        this.serviceManager.beginBatch();

        for (Short serviceId : (List<Short>) services) {
            short id = serviceId;
            Z7Logger.fine("Z7Account", "ACTIVATING SERVICE:" + FilterTransport.getServiceName(id));
            if (this.isActivated(id)) {
                Z7Logger.warning("Z7Account", (int) id + " was already activated.");
            } else {
                this.activateService(id, false);
            }
        }

        Z7Logger.fine("Z7Account", "Committing service activations");
        Vector v = new Vector();
        v.addElement(this.getServiceManager());
        this.session.getTaskExecutor().submitSettingSync(v);
    }

    /**
     * Known ids are requested at level 1. For 258 a setting is also dispatched first at key (0,
     * 4). Any other id is logged and ignored without changing state, and with no mediator nothing
     * happens at all.
     */
    public void activateService(short id, boolean wait) {
        if (this.serviceManager != null) {
            Z7Logger.info("Z7Account", "ACTIVATING service " + FilterTransport.getServiceName(id) + " for account " + this.accountId);
            switch (id) {
                case 256:
                case 257:
                case 261:
                case 281:
                case 282:
                case 283:
                case 284:
                case 292:
                    break;
                case 258:
                    this.getSettingsMediator((short) 258).dispatch(0, 4, true, false);
                    break;
                default:
                    Z7Logger.warning("Z7Account", "FAILED Attempting to activate unsupported service content id=" + (int) id + " supported=[261,256]");
                    return;
            }

            this.requestServiceState(id, (byte) 1, wait);
        }
    }

    /**
     * Flushes the handler's sync map before requesting level 0, so mappings held in memory are
     * written out before the service is torn down.
     */
    public void deactivateService(short id, boolean wait) {
        SyncService dataStore = this.getDataStore(id);
        if (dataStore != null && dataStore.getSyncMap() != null) {
            dataStore.getSyncMap().flush();
        }

        this.requestServiceState(id, (byte) 0, wait);
    }

    /**
     * Level 4 is what isPending reports and what updateServiceStatesFromExternal uses for "off
     * while pending".
     */
    public void disableService(short id, boolean wait) {
        this.requestServiceState(id, (byte) 4, wait);
    }

    /**
     * Attaches the session, then rebuilds handlers for services whose stored level is neither -1
     * nor 0. For example, restored states {257 at 1, 261 at 1, 258 at 0} build the calendar store
     * only: 261 is not in the switch and 258 is at 0.
     */
    public void initialize(ClientContext session) {
        Z7Logger.fine("Z7Account", "init()");
        this.attachSession(session);

        for (Short id : (List<Short>) SERVICE_IDS) {
            short serviceId = id;
            byte serviceState = this.getServiceState(serviceId);
            Z7Logger.finest("Z7Account", "handling ServiceState:" + (int) serviceId + " State:" + (int) serviceState);
            if (serviceState != -1 && serviceState != 0) {
                switch (serviceId) {
                    case 256:
                    case 257:
                    case 258:
                    case 282:
                    case 283:
                    case 284:
                        this.getServiceDataStore(serviceId);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs only for the first session. The order matters: the dispatcher and inactivity config
     * come from the session, the connection is built with this account's callback handler and
     * value supplier, and only then can the endpoint be set through getConnectionInfo. The data
     * cache and preference listeners come last.
     */
    protected void attachSession(ClientContext session) {
        if (this.session == null) {
            this.session = session;
            this.serviceListener.refresh();
            ConnectionContext hostContext = session.getClientHost();
            this.dispatcher = this.createDispatcher(hostContext);
            Z7Preferences prefs = PreferencesFactory.getClientPreferences(session.getContext(), this.sourceId);
            this.inactivityConfig = new InactivityConfig(new PreferenceStore(prefs));
            AccountValueSupplier sessionFactory = new AccountValueSupplier(this);
            ConnectionFactory scheduler = hostContext.getConnectionFactory();
            this.connection = new EndpointState(scheduler.createConnection(this.getDefaultConnectionStatus(), (byte) this.accountId), this.createHandler(), sessionFactory, hostContext.getDispatcher());
            this.broadcaster = session.getEngineBridge();
            this.getConnectionInfo().setEndpoint(this.endpoint);
            this.connection.setAlwaysOn(this.hasServices());
            this.services = new AccountDataCache(session, this);
            this.registerPrefListeners();
        }
    }

    /**
     * Hook. The default shares the host's task queue, which getServiceDispatcher returns whatever
     * the task type.
     */
    protected TaskQueue createDispatcher(ConnectionContext hostContext) {
        return hostContext.getTaskQueue();
    }

    /**
     * Feeds setAlwaysOn on the connection in attachSession. The default keeps the endpoint always
     * on.
     */
    protected boolean hasServices() {
        return true;
    }

    /**
     * Pushes each id's internal level to the platform sync settings, and does nothing until a
     * platform account exists. setAmAccount calls it right after binding.
     */
    public void refreshServiceStates() {
        if (this.getAccount() != null) {
            for (Short id : (List<Short>) SERVICE_IDS) {
                short serviceId = id;
                this.setServiceStateExternal(serviceId, (short) this.getServiceState(serviceId));
            }
        }
    }

    /**
     * Returns null with a warning before attachSession. Otherwise the first call runs initAll on
     * the cache, so later callers get initialised stores.
     */
    public AccountDataCache getServices() {
        if (this.services == null) {
            Z7Logger.warning("Z7Account", "Account hasn't been initialized");
            return null;
        } else {
            if (!this.services.initialized) {
                this.services.initAll();
            }

            return this.services;
        }
    }

    /**
     * Kinds 0 to 3 and the legacy kind 8 all count as email accounts. This drives the
     * required-service check in setEndpointState and the is_email_scope flag.
     */
    public final boolean isEmailAccount() {
        return this.kind == 1 || this.kind == 2 || this.kind == 3 || this.kind == 0 || this.isLegacyAccount();
    }

    public final boolean isMyLifeType() {
        return this.kind == 5;
    }

    public final boolean isImAccount() {
        return this.kind == 7;
    }

    public final boolean isPingAccount() {
        return this.kind == 6;
    }

    public final boolean isLegacyAccount() {
        return this.kind == 8;
    }

    /**
     * Requires kind 5 and an isp equal, ignoring case, to one fixed name.
     */
    public final boolean isMyLifeAccount() {
        return this.isMyLifeType() && "mylife".equalsIgnoreCase(this.isp);
    }

    /**
     * Equality and hashing use accountId only, so two instances loaded separately for the same id
     * are interchangeable in sets and maps.
     */
    @Override
    public boolean equals(Object another) {
        return this == another || another instanceof Z7Account && ((Z7Account) another).accountId == this.accountId;
    }

    @Override
    public int hashCode() {
        return this.accountId;
    }

    /**
     * Valid only after startServices created the mediator. It returns the per-content setting
     * sink; content 0 is used by isSyncEnabled.
     */
    public SettingSink getSettingsMediator(short contentId) {
        return this.serviceManager.getSettingSink(contentId);
    }

    public Z7ClientSettingsMediator getServiceManager() {
        return this.serviceManager;
    }

    /**
     * Returns a live view of the handler map, so later ensureDataStore or removeDataStore calls
     * change what the caller sees.
     */
    public Set getDataStoreIds() {
        return this.dataStores.keySet();
    }

    public Collection getDataStores() {
        return this.dataStores.values();
    }

    public SyncService getDataStore(short serviceId) {
        return (SyncService) this.dataStores.get(serviceId);
    }

    public HashMap getActiveStates() {
        return this.activeStates;
    }

    /**
     * Appends one state per supported id in SERVICE_IDS order. Ids without a stored state are
     * reported at level 0, and that placeholder is not stored in serviceStates.
     */
    @Override
    public Result collectServiceStates(List services) {
        for (Short id : (List<Short>) SERVICE_IDS) {
            short serviceId = id;
            if (this.isServiceSupported(serviceId)) {
                ServiceState state = (ServiceState) this.serviceStates.get(serviceId);
                if (state == null) {
                    state = new ServiceState(serviceId, (byte) 0);
                }

                services.add(state);
            }
        }

        return Result.SUCCESS;
    }

    /**
     * Returns -1 when the service was never advertised or set, which isAvailable treats as
     * unavailable.
     */
    @Override
    public byte getServiceState(short serviceId) {
        ServiceState state = (ServiceState) this.serviceStates.get(serviceId);
        return state == null ? (byte) -1 : state.getLevel();
    }

    public boolean isActivated(short serviceId) {
        return this.getServiceState(serviceId) == 1;
    }

    public boolean isPending(short serviceId) {
        return this.getServiceState(serviceId) == 4;
    }

    public boolean isAvailable(short serviceId) {
        return this.getServiceState(serviceId) != -1;
    }

    /**
     * Calendar (257) changes are dropped unless the session reports the account type's authority
     * as synced. Id 284 is forced to level 1 whatever is passed, for example a reset to 0 is
     * stored as 1. An existing ServiceState is mutated in place, so anyone holding that object
     * sees the new level.
     */
    private void setServiceStateInternal(short serviceId, short state) {
        if (serviceId != 257 || this.session.isAuthoritySynced(this.accountType)) {
            if (serviceId == 284) {
                state = 1;
            }

            ServiceState oldState = (ServiceState) this.serviceStates.get(serviceId);
            if (oldState == null) {
                ServiceState newState = new ServiceState(serviceId, (byte) state);
                this.serviceStates.put(serviceId, newState);
            } else {
                oldState.setLevel((byte) state);
            }
        }
    }

    /**
     * Level -1 maps to syncable 0, levels 0 to 4 map to syncable 1, and anything else to -1.
     * Auto-sync is enabled only at level 1, so a pending level 4 leaves the authority syncable
     * with auto-sync off. Nothing is written without a platform account, an authority for the id,
     * or support for the service.
     */
    public void setServiceStateExternal(short serviceId, short state) {
        Account account = this.getAccount();
        if (account != null) {
            int syncState;
            switch (state) {
                case -1:
                    syncState = 0;
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    syncState = 1;
                    break;
                default:
                    syncState = -1;
                    break;
            }

            Z7Logger.fine("Z7Account", String.format("setServiceStateExternal %s(%d) -> %d/%d", FilterTransport.getServiceName(serviceId), Short.valueOf(serviceId), Short.valueOf(state), Integer.valueOf(syncState)));
            String authority = this.session.authorityForId(serviceId);
            if (authority != null && this.isServiceSupported(serviceId)) {
                boolean enabled = state == 1;
                int prevState = ContentResolver.getIsSyncable(account, authority);
                boolean prevEnabled = ContentResolver.getSyncAutomatically(account, authority);
                Z7Logger.fine("Z7Account", "setServiceStateExternal account: " + account + ", authority: " + authority);
                Z7Logger.fine("Z7Account", String.format("setServiceStateExternal %s(%d) syncable: %d->%d", FilterTransport.getServiceName(serviceId), Short.valueOf(serviceId), Integer.valueOf(prevState), Integer.valueOf(syncState)));
                Z7Logger.fine("Z7Account", String.format("setServiceStateExternal %s(%d) enabled: %s->%s", FilterTransport.getServiceName(serviceId), Short.valueOf(serviceId), String.valueOf(prevEnabled), String.valueOf(enabled)));
                ContentResolver.setIsSyncable(account, authority, syncState);
                ContentResolver.setSyncAutomatically(account, authority, enabled);
            }
        }
    }

    /**
     * Ignores empty or unchanged values. It returns true only when the provider row was actually
     * updated, and only then broadcasts the info change.
     */
    public boolean setEmail(String newEmail) {
        Z7Logger.finest("Z7Account", "setEmail: " + newEmail);
        boolean updated = false;
        if (!TextUtils.isEmpty(newEmail) && !newEmail.equals(this.email)) {
            this.email = newEmail;
            ContentValues cv = new ContentValues();
            cv.put("email", this.email);
            int result = this.session.getContext().getContentResolver().update(Accounts.accountsUri, cv, "account_id=" + this.accountId, null);
            Z7Logger.info("Z7Account", "email updated for account " + this.accountId + " with result:" + result);
            if (result > 0) {
                this.broadcastInfoUpdated();
                updated = true;
            }
        } else {
            Z7Logger.finest("Z7Account", "No action for setEmail:" + newEmail);
        }

        return updated;
    }

    /**
     * Reconciles each syncable service with the user's platform auto-sync flag. It records or
     * cancels deferred requests while one is in flight, and otherwise submits an activation when
     * the flag and the internal level disagree.
     */
    public void updateServiceStatesFromExternal() {
        Z7Logger.finest("Z7Account", "updateServiceStatesFromExternalStates " + this.nickname);

        for (Short id : (List<Short>) SYNCABLE_SERVICE_IDS) {
            short serviceId = id;
            if (this.isAvailable(serviceId)) {
                short syncState = this.getSyncState(serviceId);
                Byte activeState = (Byte) this.activeStates.get(serviceId);
                Byte pendingState = (Byte) this.pendingStates.get(serviceId);
                if (activeState != null) {
                    Z7Logger.info("Z7Account", "Service " + (int) serviceId + " has already active ->" + activeState + " and pending ->" + pendingState);
                    // While a request is in flight, a flag that matches it cancels any deferred
                    // change. A different flag is stored as pending, with anything but 1 mapped to
                    // 4. For example, active 1 with the user switching sync off stores pending 4.
                    if (syncState == activeState.shortValue()) {
                        Z7Logger.info("Z7Account", "Service " + (int) serviceId + ". Cancelling pending.");
                        this.pendingStates.remove(Short.valueOf(serviceId));
                    } else {
                        if (syncState != 1) {
                            syncState = 4;
                        }
                        Z7Logger.info("Z7Account", "Service " + (int) serviceId + ". Adding pending ->" + (int) syncState);
                        this.pendingStates.put(serviceId, (byte) syncState);
                    }
                } else if ((syncState == 1) != this.isActivated(serviceId)) {
                    Z7Logger.finest("Z7Account", "updateServiceStateExternal for " + (int) serviceId + " to " + (int) syncState + "(act:" + activeState + " pnd:" + pendingState + ")");
                    if (syncState != 1) {
                        syncState = 4;
                    }
                    // When rememberPassword is set and the isp is one specific value, no
                    // activation is submitted. Contacts auto-sync is switched back off and a
                    // relogin intent is broadcast with the username and storing_pwd true.
                    if (!this.rememberPassword || !this.isp.equals("msn")) {
                        this.activeStates.put(serviceId, (byte) syncState);
                        this.getSyncScheduler().submitActivateService(this, serviceId, syncState, true);
                    } else {
                        Account acc = this.getAccount();
                        if (acc != null) {
                            ContentResolver.setSyncAutomatically(acc, "com.android.contacts", false);
                        }

                        Intent intent = new Intent("com.valrevio.Z7.action.RELOGIN_ACCOUNT");
                        intent.putExtra("account_id", this.accountId);
                        intent.putExtra("username", this.username);
                        intent.putExtra("storing_pwd", true);
                        this.session.getBroadcaster().broadcast(intent, this.sourceId);
                    }
                } else {
                    Z7Logger.finest("Z7Account", "skipping " + (int) serviceId + " - state already " + (int) syncState);
                }
            } else {
                Z7Logger.finest("Z7Account", "skipping " + (int) serviceId + " - not available");
            }
        }
    }

    /**
     * Maps 256, 257 and 258 to the provider authority whose sync flags getSyncState reads; other
     * ids have none.
     */
    public static String getAuthority(int serviceId) {
        switch (serviceId) {
            case 256:
                return "com.valrevio.Z7.provider.email";
            case 257:
                return ClientCalendarSyncDataStore.AUTHORITY;
            case 258:
                return "com.android.contacts";
            default:
                return null;
        }
    }

    /**
     * Returns 0 with a warning when no platform account exists yet, 1 or 0 from the auto-sync flag
     * for 256 to 258, and -1 for any other id.
     */
    public short getSyncState(int serviceId) {
        Account account = this.getAccount();
        if (account == null) {
            Z7Logger.warning("Z7Account", "Account email address is not initialized!");
            return 0;
        } else {
            switch (serviceId) {
                case 256:
                case 257:
                case 258:
                    return (short) (ContentResolver.getSyncAutomatically(account, getAuthority(serviceId)) ? 1 : 0);
                default:
                    return -1;
            }
        }
    }

    /**
     * Calendar support depends on the account type's authority being synced, and contacts support
     * on the sync adapter being enabled for that authority. Every other id counts as supported.
     */
    protected boolean isServiceSupported(short serviceId) {
        String authority = this.session.authorityForId(serviceId);
        switch (serviceId) {
            case 257:
                return this.session.isAuthoritySynced(this.accountType);
            case 258:
                return this.session.isAdapterEnabled(this.accountType, authority);
            default:
                return true;
        }
    }

    /**
     * The target is recorded in activeStates before the mediator is told, so the setServiceState
     * callback can match it. When waiting and the mediator reports an error, the entry is removed
     * and the previous level is reapplied to the platform, undoing the user's toggle there.
     */
    private void requestServiceState(short serviceId, byte state, boolean wait) {
        assert this.serviceManager != null;

        this.activeStates.put(serviceId, state);
        this.serviceManager.onSettingsAck(serviceId, state, this.isPendingReenable(serviceId));
        if (wait && Result.isError(this.serviceManager.getStatus())) {
            this.activeStates.remove(Short.valueOf(serviceId));
            short prevState = (short) this.getServiceState(serviceId);
            this.setServiceStateExternal(serviceId, prevState);
            Z7Logger.finest("Z7Account", "requestServiceStateChange failed to change to " + (int) state + ". setting external state back to " + (int) prevState);
        }
    }

    /**
     * Entry point for the server's confirmed level. It settles in-flight requests, stores the
     * level internally and on the platform, broadcasts it, then creates or tears down the
     * per-service bookkeeping and handlers.
     */
    @Override
    public Result setServiceState(short serviceId, short serviceState) {
        byte state = (byte) serviceState;
        Z7Logger.info("Z7Account", "Setting service state of " + FilterTransport.getServiceName(serviceId) + " from " + (int) this.getServiceState(serviceId) + " to " + (int) state);
        if (!this.isServiceSupported(serviceId)) {
            Z7Logger.severe("Z7Account", "Trying to set service state for UNSUPPORTED service " + FilterTransport.getServiceName(serviceId));
            return Result.UNSUPPORTED;
        } else {
            // A confirmation equal to the requested level completes that request.
            Byte activeState = (Byte) this.activeStates.get(serviceId);
            if (activeState != null && activeState.byteValue() == state) {
                Z7Logger.info("Z7Account", "Service state change request for " + FilterTransport.getServiceName(serviceId) + " completed");
                this.activeStates.remove(Short.valueOf(serviceId));
            }

            // A deferred user choice that differs from the confirmed level is requested instead,
            // and FAILED is returned without storing the confirmed level. For example, confirmed 1
            // with pending 4 issues a request for 4. A pending value equal to the confirmation is
            // simply consumed.
            Byte pendingState = (Byte) this.pendingStates.remove(Short.valueOf(serviceId));
            if (pendingState != null && pendingState.byteValue() != state) {
                this.requestServiceState(serviceId, pendingState.byteValue(), true);
                Z7Logger.warning("Z7Account", "Setting service state of " + FilterTransport.getServiceName(serviceId) + " failed. " + pendingState);
                return Result.FAILED;
            } else {
                // currentState is read before the internal update, so the code below can compare
                // the old and new levels.
                AccountCache accounts = this.session.getAccountList();
                byte currentState = this.getServiceState(serviceId);
                this.setServiceStateInternal(serviceId, (short) state);
                this.setServiceStateExternal(serviceId, (short) state);
                Intent intent = new Intent("com.valrevio.Z7.SERVICE_STATE_CHANGE");
                intent.putExtra("service_id", (int) serviceId);
                intent.putExtra("service_state", state);
                this.session.getBroadcaster().broadcast(intent, this.sourceId);
                Bundle ui = this.broadcaster.createCallbackBundle(CallbackType.Z7_CALLBACK_SERVICE_STATE_CHANGED.getValue(), serviceId, state, Integer.valueOf(this.accountId), null);
                this.broadcaster.send(ui, this.sourceId);
                // Level 0 deletes this account's ServiceInfo row for the id and its cached count.
                // Level 1 from any level but 4 inserts a row with count 0. For calendar it also
                // resolves state, ensures a default calendar and syncs the calendars. Failures
                // here are only logged.
                if (currentState != state) {
                    if (state == 0) {
                        Z7Logger.finest("Z7Account",
                                "disableService " + (int) serviceId + ", db removed records:" + this.session.getContext().getContentResolver()
                                        .delete(ServiceInfo.serviceInfoUri, "account_id=" + this.accountId + " AND content_id=" + (int) serviceId, null));
                        this.dataStoreCounts.remove(Integer.valueOf(serviceId));
                    } else if (state == 1 && currentState != 4) {
                        try {
                            ContentValues values = new ContentValues();
                            values.put("account_id", Integer.valueOf(this.accountId));
                            values.put("content_id", Short.valueOf(serviceId));
                            values.put("datastore_count", Integer.valueOf(0));
                            Uri uri = this.session.getContext().getContentResolver()
                                    .insert(ServiceInfo.serviceInfoUri, values);
                            this.dataStoreCounts.put((int) serviceId, 0);
                            Z7Logger.finest("Z7Account", "ServiceInfo added " + uri);
                            if (257 == serviceId) {
                                SyncService syncService = this.getDataStore((short) 257);
                                if (syncService != null) {
                                    ClientCalendarSyncDataStore store = (ClientCalendarSyncDataStore) syncService.getDataStore();
                                    if (store != null) {
                                        store.resolveState();
                                        store.ensureDefaultCalendar();
                                        store.syncCalendars();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Z7Logger.severe("Z7Account", "todo - ", e);
                        }
                    }
                }

                // a data store has to be created when the service becomes active for the first time
                boolean newlyActivated = state == 1 && (currentState == 0 || currentState == -1 || !this.dataStores.containsKey(Short.valueOf(serviceId)));

                // For contacts, a ContactsContract.Settings row makes ungrouped contacts visible
                // and sets should_sync to follow the level. Activation also writes the contacts
                // sync-mode setting as false. Without a platform account this step is skipped.
                switch (serviceId) {
                    case 258: {
                        Account nativeAccount = this.getAccount();
                        if (nativeAccount == null) {
                            Z7Logger.warning("Z7Account", "Native account not available");
                            break;
                        }
                        ContentValues settings = new ContentValues();
                        settings.put("account_name", nativeAccount.name);
                        settings.put("account_type", nativeAccount.type);
                        settings.put("ungrouped_visible", Integer.valueOf(1));
                        settings.put("should_sync", Integer.valueOf(state == 1 ? 1 : 0));

                        try {
                            this.session.getContext().getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, settings);
                        } catch (Exception e) {
                            Z7Logger.warning("Z7Account", "Failed to insert setting telling to show ungrouped contacts", e);
                        }

                        if (state == 1) {
                            this.setContactsSyncMode(false);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // First activation refreshes the calendar or notifies the contact manager, builds
                // the cache store and handler, and for 283 publishes presence.
                if (newlyActivated) {
                    switch (serviceId) {
                        case 257:
                            this.refreshCalendar();
                            break;
                        case 258:
                            this.session.getContactManager().notifyAccountChanged(this);
                            break;
                        default:
                            break;
                    }

                    switch (serviceId) {
                        case 256:
                        case 257:
                        case 258:
                        case 282:
                        case 283:
                        case 284:
                            this.getServiceDataStore(serviceId);
                            break;
                        default:
                            break;
                    }

                    switch (serviceId) {
                        // Presence code 6 is used when the stored invisible sign-in preference is
                        // set and 1 otherwise, then the operation mode is set to 2. The cast
                        // assumes peekStore finds the store, which getServiceDataStore above has
                        // just added.
                        case 283: {
                            Z7Preferences imPrefs = PreferencesFactory.getAccountPreferences(this.session.getContext(), this.accountId, this.getSourceId());
                            boolean invisible = imPrefs.getBoolean(Z7SettingKey.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN.toString(), false);
                            InstantMessagingService service = (InstantMessagingService) this.services.peekStore(serviceId);
                            service.updatePresence(invisible ? 6 : 1, "", 2, "", true);
                            service.setOperationMode(2);
                            break;
                        }
                        default:
                            break;
                    }
                }

                // Deactivating contacts or calendar flushes the store's changes, deletes its data,
                // removes it from the cache and drops the handler. A later activation then counts
                // as first-time, because the handler is gone.
                if (state == 0 && (serviceId == 258 || serviceId == 257)) {
                    SyncService syncService = this.getDataStore(serviceId);
                    if (syncService != null) {
                        SyncDataStore dataStore = (SyncDataStore) syncService.getDataStore();
                        if (dataStore != null) {
                            dataStore.flushChanges();
                        }
                    }

                    this.services.deleteStore(serviceId, false);
                    this.services.removeStore(serviceId);
                    this.removeDataStore(serviceId);
                }

                // Moving from pending (4) to active (1) schedules a send of changes queued while
                // the service was pending.
                if (currentState == 4 && state == 1) {
                    SyncService syncService = this.getDataStore(serviceId);
                    if (syncService != null) {
                        syncService.getServiceInfo().scheduleSend(true);
                    }
                }

                // IM accounts stay online only while the feed (282) is not pending and feed items
                // exist locally. The log shows the value setOnline returns.
                if (this.isImAccount()) {
                    boolean feedPending = this.isAvailable((short) 282) && this.isPending((short) 282);
                    boolean hasFeedItems = FeedSyncDataStore.hasFeedItems(this.session.getContext());
                    Z7Logger.info("Z7Account", "[Feed]  Needs Connection: " + this.setOnline(!feedPending && hasFeedItems));
                }

                // Stores this account in the session's account list so the new levels persist.
                accounts.putItem(this);
                return Result.SUCCESS;
            }
        }
    }

    /**
     * Does nothing when no calendar handler or store exists. Otherwise it refreshes the calendar
     * and then resolves state.
     */
    protected void refreshCalendar() {
        SyncService calendarStore = this.getDataStore((short) 257);
        if (calendarStore != null) {
            ClientCalendarSyncDataStore calendarDataStore = (ClientCalendarSyncDataStore) calendarStore.getDataStore();
            if (calendarDataStore != null) {
                calendarDataStore.refreshCalendar();
                calendarDataStore.resolveState();
            }
        }
    }

    /**
     * Writes the sync-mode flag at key (0, 4) of the contacts sink and submits only that sink for
     * a setting sync.
     */
    protected void setContactsSyncMode(boolean persist) {
        this.getSettingsMediator((short) 258).putValue(0, 4, Boolean.valueOf(persist), false);
        Vector settingSinks = new Vector();
        settingSinks.add(this.getSettingsMediator((short) 258));
        this.session.getTaskExecutor().submitSettingSync(settingSinks);
    }

    /**
     * Registers the id in the cache when one exists, then builds the handler if it is syncable. It
     * returns null for non-syncable stores and before the session is attached.
     */
    public SyncContentHandler getServiceDataStore(short serviceId) {
        if (this.services != null) {
            this.services.addStore(serviceId);
        }

        this.ensureDataStore(serviceId);
        return (SyncContentHandler) this.dataStores.get(serviceId);
    }

    /**
     * Resets each listed id to level 0 through the internal rules, so 257 may be skipped and 284
     * ends at 1. A null list is ignored.
     */
    public void resetServiceStates(List services) {
        if (services != null) {
            for (Short serviceId : (List<Short>) services) {
                this.setServiceStateInternal(serviceId.shortValue(), (short) 0);
            }
        }
    }

    /**
     * Copies every advertised level except -1 into serviceStates. The platform is not touched
     * here, so refreshServiceStates or setServiceState must follow for the Android toggles to
     * match.
     */
    @Override
    public Result processServiceAdvertisement(List services) {
        Z7Logger.fine("Z7Account", "Z7ServiceSetupHandler.processServiceAdvertisement " + services);

        for (ServiceState state : (List<ServiceState>) services) {
            if (state.getLevel() != -1) {
                this.setServiceStateInternal(state.getStateId(), (short) state.getLevel());
            }
        }

        return Result.SUCCESS;
    }

    /**
     * Acknowledgements need no local action.
     */
    @Override
    public Result ackServiceState(short serviceId, short state) {
        return Result.SUCCESS;
    }

    /**
     * Opens the transfer channel once. The method is synchronized, so concurrent callers share one
     * factory.
     */
    public synchronized TransferFactory getTransferFactory() {
        if (this.transferFactory == null) {
            this.transferFactory = this.getConnectionInfo().openChannel();
        }

        return this.transferFactory;
    }

    public synchronized boolean isBusy() {
        return this.busy;
    }

    public synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    public int getAccountId() {
        return this.accountId;
    }

    public String getEncryptedPassword() {
        return this.encryptedPassword;
    }

    public String getPassword() {
        return this.session.decrypt(this.encryptedPassword);
    }

    /**
     * Encrypts the password bytes with the session's raw transport settings and stores them as
     * hex, which is the format getPassword expects back.
     */
    public void setPassword(String password) {
        this.encryptedPassword = Codecs.bytesToHex(CryptoUtils.encrypt(this.session.getTransportSettings().getRawBytes(), password.getBytes()));
    }

    /**
     * Reads key (0, 0) of sink 0. It returns false before startServices or when no value is
     * stored.
     */
    public boolean isSyncEnabled() {
        if (this.serviceManager != null) {
            Object ret = this.getSettingsMediator((short) 0).getValue(0, 0, false);
            if (ret != null) {
                return (Boolean) ret;
            }
        }

        return false;
    }

    /**
     * One-time binding of the platform account. It throws when a name is already set or the type
     * differs from accountType. After binding, the platform service flags are refreshed and every
     * store receives the account.
     */
    public void setAmAccount(Account account) {
        if (this.accountName != null) {
            throw new RuntimeException("AM account already set!");
        } else if (!account.type.equals(this.accountType)) {
            throw new RuntimeException("Expected AM account type: " + this.accountType + ", got: " + account.type);
        } else {
            this.accountName = account.name;
            this.account = account;
            this.refreshServiceStates();
            this.pushAccountToDataStores();
        }
    }

    /**
     * Casts each handler's store to SyncDataStore, so every registered handler must wrap one.
     */
    private void pushAccountToDataStores() {
        for (SyncService service : (Collection<SyncService>) this.getDataStores()) {
            ((SyncDataStore) service.getDataStore()).setAccount(this.account);
        }
    }

    /**
     * True when calendar is at level 1 and either no account list exists or it contains this id.
     */
    public final boolean isCalendarReady() {
        if (this.getServiceState((short) 257) != 1) {
            return false;
        } else {
            AccountCache accounts = this.session.getAccountList();
            return accounts == null || accounts.getItemById(this.accountId) != null;
        }
    }

    /**
     * Passes -1 as the store id to applyToStores.
     */
    public void resetAllDataStores() {
        this.resetDataStore(-1);
    }

    /**
     * Ignored before the session is attached, because the cache does not exist yet.
     */
    public void resetDataStore(int datastoreId) {
        if (this.services != null) {
            this.services.applyToStores(datastoreId);
        }
    }

    /**
     * Updates this account's ServiceInfo row, then the cache. The cache is updated even when no
     * row matched, for example after deactivation deleted the row.
     */
    public void setDataStoreCount(int dataStoreId, int changeCount) {
        ContentResolver resolver = this.session.getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("datastore_count", Integer.valueOf(changeCount));
        resolver.update(ServiceInfo.serviceInfoUri, values, "account_id = " + this.accountId + " AND content_id = " + dataStoreId, null);
        this.dataStoreCounts.put(dataStoreId, changeCount);
    }

    /**
     * Read, then write: a count of 4 becomes 5 in both the provider and the cache.
     */
    public void incrementDataStoreCount(int dataStoreId) {
        this.setDataStoreCount(dataStoreId, this.getDataStoreCount(dataStoreId) + 1);
    }

    /**
     * A cached value wins. Otherwise exactly one provider row must match. Zero or several rows
     * yield 0 with a warning, and that 0 is cached, so later calls do not query again until the
     * count is set or removed.
     */
    public int getDataStoreCount(int dataStoreId) {
        Integer count = (Integer) this.dataStoreCounts.get(dataStoreId);
        if (count != null) {
            return count;
        }

        int cnt;
        Cursor cursor = this.session.getContext().getContentResolver()
                .query(ServiceInfo.serviceInfoUri, new String[]{"datastore_count"}, "account_id=" + this.accountId + " AND content_id=" + dataStoreId, null, "account_id ASC");
        try {
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                cnt = cursor.getInt(0);
            } else {
                Z7Logger.warning("Z7Account", "getDataStoreChangeCount " + dataStoreId + " for acc " + this.nickname + "(" + this.accountId + ") returned "
                        + (cursor == null ? "null" : (Object) Integer.valueOf(cursor.getCount())) + " results");
                cnt = 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        this.dataStoreCounts.put(dataStoreId, cnt);
        return cnt;
    }

    /**
     * Pushes the connection's current endpoint to the mediator, the transfer factory (opening it
     * if needed) and every handler's service info.
     */
    private void refreshDataStores() {
        TransportAddress endpoint = this.getConnectionInfo().getEndpoint();
        Z7ClientSettingsMediator settings = this.getServiceManager();
        if (settings != null) {
            settings.setAddress(endpoint);
        }

        TransferFactory transfer = this.getTransferFactory();
        if (transfer != null) {
            transfer.dispatch(endpoint);
        }

        for (SyncService dataStore : (Collection<SyncService>) this.getDataStores()) {
            dataStore.getServiceInfo().setFolder(endpoint);
        }
    }

    /**
     * Each content id gets its own settings configuration backed by the account preferences. 281
     * and 284 share a read-only instance, and unknown ids yield null. For email a listener on this
     * account is attached before load() runs.
     */
    public SettingsStorageHandler createSyncer(short serviceId) {
        Z7Preferences prefs = PreferencesFactory.getAccountPreferences(this.session.getContext(), this.accountId, this.sourceId);

        Configuration c;
        switch (serviceId) {
            case 0:
                c = new PushQuietTimeSettings(prefs);
                break;
            case 256:
                c = new EmailSettings(prefs);
                break;
            case 257:
                c = new CalendarSettings(prefs);
                break;
            case 258:
                c = new ContactSettings(prefs);
                break;
            case 281:
            case 284:
                c = ReadOnlyConfiguration.instance;
                break;
            case 282:
                c = new FeedSettings(prefs);
                break;
            case 283:
                c = new HiddenPreferenceSettings(prefs);
                break;
            default:
                c = null;
                break;
        }

        if (c == null) {
            return null;
        } else {
            SettingsStorageHandler ret = new SettingsStorageHandler(c);
            if (serviceId == 256) {
                ret.addListener(new AccountSettingsListener(this));
            }

            ret.load();
            return ret;
        }
    }

    /**
     * A feature counts only when both the client list and the connector list for the service
     * contain it.
     */
    public boolean hasFeature(String featureName, short serviceId) {
        Z7Logger.finest("Z7Account", "Checking extra feature '" + featureName + "' availability for content " + (int) serviceId);
        return this.hasClientFeature(featureName, serviceId) && this.hasConnectorFeature(featureName, serviceId);
    }

    /**
     * Reads the list stored at the connector key for the service. Ids other than 256 to 258 use
     * key -1, and a missing list means false.
     */
    public boolean hasConnectorFeature(String featureName, short serviceId) {
        SettingSink mediator = this.getSettingsMediator(serviceId);
        if (mediator == null) {
            Z7Logger.finest("Z7Account", "... Settings mediator not found for " + (int) serviceId + " -> false");
            return false;
        } else {
            int baseKey = this.getFeatureBase(serviceId);
            int category = this.getConnectorFeatureKey(serviceId);
            ArrayList feat = (ArrayList) mediator.getValue(baseKey, category, false);
            Z7Logger.fine("Z7Account", "Supported connector features: " + feat);
            return feat == null ? false : feat.contains(featureName);
        }
    }

    /**
     * Same lookup as hasConnectorFeature, but at the client key, which differs per service (17, 9
     * and 10).
     */
    public boolean hasClientFeature(String featureName, short serviceId) {
        SettingSink mediator = this.getSettingsMediator(serviceId);
        if (mediator == null) {
            Z7Logger.finest("Z7Account", "... Settings mediator not found for " + (int) serviceId + " -> false");
            return false;
        } else {
            int baseKey = this.getFeatureBase(serviceId);
            int category = this.getClientFeatureKey(serviceId);
            ArrayList feat = (ArrayList) mediator.getValue(baseKey, category, false);
            Z7Logger.fine("Z7Account", "Supported client features: " + feat);
            return feat == null ? false : feat.contains(featureName);
        }
    }

    /**
     * Adds the name to the connector list and dispatches the updated list. getFeatureBase is 0 for
     * every id, so dispatching at 0 targets the key the list was read from. A name already present
     * causes no dispatch.
     */
    public void addFeature(String featureName, short serviceId) {
        SettingSink mediator = this.getSettingsMediator(serviceId);
        if (mediator == null) {
            Z7Logger.finest("Z7Account", "... Settings mediator not found for " + (int) serviceId);
        } else {
            int category = this.getConnectorFeatureKey(serviceId);
            ArrayList feat = (ArrayList) mediator.getValue(this.getFeatureBase(serviceId), category, false);
            if (feat == null) {
                feat = new ArrayList();
            }

            if (!feat.contains(featureName)) {
                feat.add(featureName);
                mediator.dispatch(0, category, feat, false);
            }
        }
    }

    private int getFeatureBase(short serviceId) {
        switch (serviceId) {
            default:
                return 0;
        }
    }

    private int getConnectorFeatureKey(short serviceId) {
        switch (serviceId) {
            case 256:
                return 16;
            case 257:
                return 8;
            case 258:
                return 9;
            default:
                return -1;
        }
    }

    private int getClientFeatureKey(short serviceId) {
        switch (serviceId) {
            case 256:
                return 17;
            case 257:
                return 9;
            case 258:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * Layout: a version byte 1, an int count, then a short id and a byte level per entry. Two
     * states take 1 + 4 + 2 × 3 = 11 bytes. Entries follow HashMap iteration order. On an I/O
     * failure it returns null.
     */
    public byte[] serializeServiceStates() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(1);
            dos.writeInt(this.serviceStates.size());

            for (Short serviceId : (Set<Short>) this.serviceStates.keySet()) {
                dos.writeShort(serviceId.shortValue());
                dos.writeByte(((ServiceState) this.serviceStates.get(serviceId)).getLevel());
            }

            return bos.toByteArray();
        } catch (Exception e) {
            Z7Logger.severe("Z7Account", "Failed to serialize service states", e);
            return null;
        }
    }

    /**
     * Clears the current states before parsing. The version byte is read and not checked. If the
     * data is truncated, entries parsed before the failure stay and the rest are lost.
     */
    public void deserializeServiceStates(byte[] data) {
        try {
            this.serviceStates.clear();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            dis.readByte();
            int numStates = dis.readInt();

            for (int i = 0; i < numStates; ++i) {
                short serviceId = dis.readShort();
                byte serviceState = dis.readByte();
                this.serviceStates.put(serviceId, new ServiceState(serviceId, serviceState));
            }
        } catch (Exception e) {
            Z7Logger.severe("Z7Account", "Failed to deserialize service states", e);
        }
    }

    /**
     * A null nickname counts as changed. It returns true whenever the value changed, while the
     * info broadcast goes out only when the provider row was updated.
     */
    public boolean setNickname(String value) {
        boolean updated = false;
        if (this.nickname == null || !this.nickname.equals(value)) {
            this.nickname = value;
            ContentValues cv = new ContentValues();
            cv.put("name", value);
            int result = this.session.getContext().getContentResolver().update(Accounts.accountsUri, cv, "account_id=" + this.accountId, null);
            Z7Logger.info("Z7Account", "nickname updated for account " + this.accountId + " with result:" + result);
            if (result > 0) {
                this.broadcastInfoUpdated();
            }
            updated = true;
        }

        return updated;
    }

    /**
     * Deletes the cached stores' data, clears them and shuts the cache down. Without a session
     * there is nothing to reset.
     */
    public void resetServiceState() {
        if (this.services != null) {
            this.services.deleteAllData();
            this.services.clearStores();
            this.services.shutdown();
        }
    }

    /**
     * Disconnects the endpoint before deleting the account from the session list.
     */
    public void markForRemoval() {
        this.getConnection().disconnect(true);
        this.session.getAccountList().deleteAccount(this);
    }

    public boolean isNotRemoving() {
        return this.status != 5;
    }

    /**
     * Ids with a sync map entry are moved to special folder 3, broadcast as removed and reported
     * to the server inside one transaction. Ids without an entry are deleted locally only. The
     * transaction is committed even if processing throws.
     */
    public void deleteEmails(List emailIds) {
        AccountDataCache services = this.getServices();
        MailSyncDataStore dataStore = (MailSyncDataStore) services.findStore((short) 256);
        SyncService ss = this.getDataStore((short) 256);
        List toMove = new ArrayList();
        List toDelete = new ArrayList();
        Map items = new HashMap();

        for (Z7EmailId id : (List<Z7EmailId>) emailIds) {
            SyncMapItem item = dataStore.findSyncItem(id);
            if (item != null) {
                items.put(id, item);
                toMove.add(id);
            } else {
                toDelete.add(id);
            }
        }

        Z7Logger.fine("Z7Account", "deleting " + emailIds.size() + " items, " + toMove.size() + " of which are in sync map");
        if (toDelete.size() > 0) {
            dataStore.deleteMails(toDelete);
        }

        if (toMove.size() > 0) {
            this.broadcastEmailsRemoved(dataStore.moveToSpecialFolder(toMove, 3));
            Z7Logger.fine("Z7Account", "Starting sync transaction to delete emails");
            ss.beginTransaction(toMove.size());

            try {
                for (Z7EmailId id : (List<Z7EmailId>) toMove) {
                    services.processChange((SyncMapItem) items.get(id));
                }
            } finally {
                ss.commitTransaction();
                Z7Logger.fine("Z7Account", "Ending sync transaction to delete emails");
            }
        }
    }

    /**
     * Sends one intent per message, carrying the account id under two keys plus the message id
     * narrowed to int.
     */
    private void broadcastEmailsRemoved(List messages) {
        for (Z7EmailId msgId : (List<Z7EmailId>) messages) {
            Intent intent = new Intent("com.valrevio.Z7.EMAIL_REMOVED");
            intent.putExtra("account_id", this.accountId);
            intent.putExtra("account_id_int", this.accountId);
            intent.putExtra("message_id", (int) msgId.getMessageId());
            this.session.getBroadcaster().broadcast(intent, this.sourceId);
        }
    }

    /**
     * The local read state changes first. Each item is then reported with a pinned key holding the
     * inverse of read and the folder id. Items missing from the sync map are logged and skipped,
     * and the commit happens in finally.
     */
    public void markEmailsRead(List emailIds, boolean read) {
        AccountDataCache services = this.getServices();
        MailSyncDataStore dataStore = (MailSyncDataStore) services.findStore((short) 256);
        SyncService ss = this.getDataStore((short) 256);
        dataStore.markReadState(emailIds, read);
        Z7Logger.fine("Z7Account", "Starting sync transaction to mark emails read/unread");
        ss.beginTransaction(emailIds.size());

        try {
            for (Z7EmailId id : (List<Z7EmailId>) emailIds) {
                SyncMapItem item = dataStore.findSyncItem(new SyncItemIdentifier((int) id.getMessageId(), id.getFolderId(), -1, (short) 256, id.getAccountId()));
                if (item == null) {
                    Z7Logger.severe("Z7Account", "Failed to get sync map item for item " + id);
                } else {
                    BooleanIntKey key = new BooleanIntKey(!read, id.getFolderId());
                    key.pinned = true;
                    services.onItemChanged(item, key);
                }
            }
        } finally {
            ss.commitTransaction();
            Z7Logger.fine("Z7Account", "Ending sync transaction to mark emails read/unread");
        }
    }

    /**
     * extras must not be null. ignore_cert defaults to false when absent.
     */
    public void setLoginExtras(Bundle extras) {
        this.extras = extras;
        this.ignoreCert = extras.getBoolean("ignore_cert");
    }

    public Bundle getExtras() {
        return this.extras;
    }

    public int getSourceId() {
        return this.sourceId;
    }

    /**
     * Delegates to the account handler's startLoginTask with false; getUnsyncedCountAll passes
     * true.
     */
    public int getUnsyncedCount() {
        return this.session.getAccountHandler().startLoginTask(this, false);
    }

    public int getUnsyncedCountAll() {
        return this.session.getAccountHandler().startLoginTask(this, true);
    }

    public int processSyncQueue() {
        return this.session.getAccountHandler().logout(this);
    }

    /**
     * Removes the account's data through the account handler, then runs processSyncQueue.
     */
    public void stopSync() {
        this.session.getAccountHandler().removeAccountData(this);
        this.processSyncQueue();
    }

    /**
     * Queues a REFRESH_DATA task with flags 3 and no search callback.
     */
    public void requestRefresh() {
        SDTask task = new SDTask(SdTaskType.REFRESH_DATA, this);
        task.setCallback((SearchListener) null);
        task.setFlags(3);
        this.session.getTaskManager().submit(task);
    }

    public ClientContext getSession() {
        return this.session;
    }

    public AttachmentDownloader getSyncHelper() {
        if (this.syncHelper == null) {
            this.syncHelper = new GenericAttachmentDownloader(this);
        }

        return this.syncHelper;
    }

    /**
     * When no reporting source exists, the shared default is returned without caching it, so later
     * calls try createReportingSource again.
     */
    public ReportComponents getReporter() {
        if (this.reporter == null) {
            Consumer reportingSource = this.createReportingSource();
            if (reportingSource == null) {
                return DEFAULT_REPORTER;
            }

            this.reporter = new ReportComponents(reportingSource);
        }

        return this.reporter;
    }

    /**
     * Hook. The default has no reporting source, so getReporter falls back to the shared default.
     */
    protected Consumer createReportingSource() {
        return null;
    }

    /**
     * Queues a SEND_UPDATE_PROFILE task with flags 3.
     */
    public void requestProfileUpdate() {
        SDTask task = new SDTask(SdTaskType.SEND_UPDATE_PROFILE, this);
        task.setFlags(3);
        this.session.getTaskManager().submit(task);
    }

    /**
     * Each folder's local id comes from the calendar sync map, and folders missing there are
     * skipped. A folder is written only when its flag differs from the is_synced value stored
     * under its local key; a missing stored value also counts as different. One setting sync is
     * submitted at the end, and only if something changed.
     */
    public void updateCalendarSyncModes(Map syncedFolders, boolean clean) {
        SettingSink calendarSettings = this.getSettingsMediator((short) 257);
        Map syncedFlags = this.loadSyncedFlags();
        boolean updated = false;

        for (CalendarFolderIdentifier folderId : (Set<CalendarFolderIdentifier>) syncedFolders.keySet()) {
            int[] index = new int[1];
            if (Result.isError(this.getDataStore((short) 257).getSyncMap().getItemId((SyncItem) folderId, index))) {
                Z7Logger.warning("Z7Account", "Couldn't update calendar sync mode for " + folderId + "; not found in sync map");
                continue;
            }
            int localId = index[0];
            Boolean synced = (Boolean) syncedFolders.get(folderId);
            if (!synced.equals((Boolean) syncedFlags.get(folderId.getLocalKey()))) {
                calendarSettings.putValue(localId, 5, synced, false);
                this.updateSyncedFlag(folderId.getLocalKey(), synced);
                updated = true;
            }
        }

        if (updated) {
            Vector settings = new Vector();
            settings.add(calendarSettings);
            this.getSession().getTaskExecutor().submitSettingSync(settings);
        }
    }

    /**
     * Writes 1 or 0 into is_synced for this account's calendar folder row with the given local id.
     */
    private void updateSyncedFlag(int localId, Boolean synced) {
        ContentValues values = new ContentValues();
        values.put("is_synced", Integer.valueOf(synced.booleanValue() ? 1 : 0));
        String where = "local_id=" + localId + " AND account_id=" + this.accountId;
        this.session.getContext().getContentResolver().update(CalendarFolders.calendarFoldersUri, values, where, null);
    }

    /**
     * Returns local id to synced flag for all of this account's calendar folders. Without a cursor
     * the map is empty.
     */
    private Map loadSyncedFlags() {
        Map result = new HashMap();
        String[] projection = new String[]{"local_id", "is_synced"};
        String where = "account_id=" + this.accountId;
        Cursor cursor = this.session.getContext().getContentResolver().query(CalendarFolders.calendarFoldersUri, projection, where, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int localId = cursor.getInt(cursor.getColumnIndexOrThrow("local_id"));
                    boolean synced = cursor.getInt(cursor.getColumnIndexOrThrow("is_synced")) != 0;
                    result.put(localId, synced);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Updates each folder's state, then submits the email sink once for all of them.
     */
    public void updateFolderSync(Map foldersToSet) {
        Set ids = foldersToSet.keySet();
        MailSyncDataStore dataStore = (MailSyncDataStore) this.getServices().findStore((short) 256);
        SettingSink mediator = this.getSettingsMediator((short) 256);

        for (Integer id : (Set<Integer>) ids) {
            this.updateFolderSyncState(dataStore, mediator, id.intValue(), (Boolean) foldersToSet.get(id));
        }

        Vector settingSinks = new Vector();
        settingSinks.add(mediator);
        this.getSession().getTaskExecutor().submitSettingSync(settingSinks);
    }

    /**
     * A special id of 0 marks an ordinary folder, whose local id comes from its sync map entry;
     * when that entry is missing it logs and stops. Unsyncing prunes the folder from the handler
     * and deletes its emails. The provider's kept_in_sync flag is updated last.
     */
    private void updateFolderSyncState(MailSyncDataStore dataStore, SettingSink mediator, int id, Boolean sync) {
        int localId = dataStore.getFolderSpecialId(id);
        if (localId == 0) {
            SyncMapItem item = dataStore.findSyncItem((SyncItem) new FolderIdentifier(id, localId));
            if (item == null) {
                Z7Logger.severe("Z7Account", "Failed to fetch sync map item for folder " + id);
                return;
            }

            localId = item.getItemId();
        }

        mediator.putValue(localId, 5, sync, false);
        if (!sync) {
            Z7Logger.fine("Z7Account", "Pruning folder returned "
                    + ((SyncContentHandler) this.getDataStore((short) 256)).pruneFolder(new FolderIdentifier(id, localId), (short) 3));
            int removed = this.session.getContext().getContentResolver().delete(Emails.emailsUri, "account_id=" + this.getAccountId() + " AND folder_id=" + id, null);
            Z7Logger.info("Z7Account", "Removed " + removed + " emails from folder " + id + " that is no longer synced");
        }

        ContentValues cv = new ContentValues(1);
        cv.put("kept_in_sync", sync);
        this.session.getContext().getContentResolver().update(Folders.foldersUri, cv, "account_id=" + this.getAccountId() + " AND _id=" + id, null);
    }

    /**
     * On success, levels are reset to 0 and the parameters applied (which starts and activates
     * services), then the status becomes 2 and the endpoint connects. On failure, busy is cleared,
     * the status is set to 3 with the endpoint up, and the listener gets event 5. onConnected runs
     * in both cases.
     */
    public void finishLogin(ChangeListener l, List serviceIds, FeedEntry parameters, boolean success) {
        if (success) {
            this.resetServiceStates(serviceIds);
            this.applyServiceParameters(serviceIds, parameters);
            if (l instanceof BaseService) {
                ((BaseService) l).setAccountId(this.accountId);
            }

            if (this.isPingAccount()) {
                this.getServiceDataStore((short) 284);
            }

            this.setStatus((byte) 2);
            this.getConnection().connect();
        } else {
            this.setBusy(false);
            this.setStatus((byte) 3);
            this.setEndpointState((byte) 1);
            if (l != null) {
                l.onChanged(5, true);
            }
        }

        this.onConnected();
    }

    /**
     * Hook run at the end of finishLogin. The default records the html email feature.
     */
    protected void onConnected() {
        this.sendHtmlReport();
    }

    /**
     * Adds the "html" feature to the account's email feature preferences for this isp.
     */
    protected final void sendHtmlReport() {
        Z7Preferences prefs = PreferencesProvider.forAccount(this.session.getContext(), this.accountId);
        new EmailFeatures(this.isp, new PreferenceStore(prefs)).addFeature("html");
    }

    /**
     * Moves ids out of the caller's list into post in a fixed order (261, 256, 281, 283, 282, 292)
     * and drops 284, so the caller's list is changed. For example, [258, 256, 284] leaves [258]
     * and post [256]. The remaining ids are scanned for a remember-password parameter, and the
     * scan stops at the first true.
     */
    private synchronized void applyServiceParameters(List services, FeedEntry parameters) {
        List post = new ArrayList();
        Z7Logger.fine("Z7Account", "services:" + services + " parameters:" + parameters);

        if (services.contains((short) 261)) {
            post.add(Short.valueOf((short) 261));
            services.remove(Short.valueOf((short) 261));
        }

        if (services.contains((short) 256)) {
            post.add(Short.valueOf((short) 256));
            services.remove(Short.valueOf((short) 256));
        }

        if (services.contains((short) 281)) {
            post.add(Short.valueOf((short) 281));
            services.remove(Short.valueOf((short) 281));
        }

        if (services.contains((short) 283)) {
            post.add(Short.valueOf((short) 283));
            services.remove(Short.valueOf((short) 283));
        }

        if (services.contains((short) 282)) {
            post.add(Short.valueOf((short) 282));
            services.remove(Short.valueOf((short) 282));
        }

        if (services.contains((short) 292)) {
            post.add(Short.valueOf((short) 292));
            services.remove(Short.valueOf((short) 292));
        }

        if (services.contains((short) 284)) {
            services.remove(Short.valueOf((short) 284));
        }

        if (parameters != null) {
            for (Short id : (List<Short>) services) {
                short content = id;
                if (parameters.containsKey(content)) {
                    FeedEntry params = (FeedEntry) parameters.get(content);
                    if (params.containsKey(Z7Base.REMEMBER_PASSWORD)) {
                        this.rememberPassword = params.getBoolean(Z7Base.REMEMBER_PASSWORD, false);
                        if (this.rememberPassword) {
                            break;
                        }
                    }
                }
            }
        }

        Z7Logger.fine("Z7Account", "Moving to service queries");
        // The account is added to the list before startServices, and post is activated only for
        // non-ping accounts.
        this.session.getAccountList().addAccount(this);
        this.startServices();
        if (this.isPingAccount()) {
            Z7Logger.info("Z7Account", "No Activation Required for Ping.");
        } else {
            this.activateServices(post);
        }

        // Forces the cache's initAll so isReady can become true.
        this.getServices();
        Z7Logger.finest("Z7Account", "Login done");
    }

    /**
     * Sends the login result to the engine bridge, with the boolean under key "obj".
     */
    public void notifyLoginResult(boolean successful) {
        Bundle loginResult = this.broadcaster.createBundle(CallbackType.Z7_CALLBACK_LOGIN_RESULT.getValue(), this.accountId);
        loginResult.putBoolean("obj", successful);
        this.broadcaster.send(loginResult, this.sourceId);
    }

    /**
     * Built once from the device identifier returned by getImei.
     */
    public ByteSource getEmailSettings() {
        if (this.emailSettings == null) {
            this.emailSettings = new TokenByteSource(this.session.getDeviceInfo().getImei());
        }

        return this.emailSettings;
    }

    /**
     * Builds a fresh feature gate from the account preferences and isp on each call.
     */
    public Z7FeatureGate createSource() {
        PreferenceStore store = new PreferenceStore(PreferencesProvider.forAccount(this.session.getContext(), this.accountId));
        return new FolderViewPreferences(this.isp, store);
    }

    public LegacyTaskExecutor getSyncScheduler() {
        return this.session.getTaskExecutor();
    }

    public ConnectionListener createHandler() {
        return new AccountStateCallback(this);
    }

    /**
     * Runs the status updater through ClientConfigManager.runAsSelf, then notifies the engine
     * bridge and broadcasts the status.
     */
    protected void registerCallbacks() {
        ClientConfigManager.runAsSelf(new AccountStatusUpdater(this));
        this.session.getEngineBridge().send(new Z7ServiceCallback(CallbackType.Z7_CALLBACK_ACCOUNT_STATUS_DETAILS_CHANGED, Integer.valueOf(this.accountId)), this.getSourceId());
        this.broadcastStatusUpdated();
    }

    /**
     * Uses reply type 1.
     */
    public ContentValues createEmailValues(int ownerId, int emailId, int reminderMinutes, String requested) {
        return this.createEmailValues(ownerId, emailId, reminderMinutes, requested, 1);
    }

    /**
     * Returns null when no email store is cached. It also changes the original meeting request's
     * status and reminder. For example, a prefix "Re: " and subject "Sync" give "Re: Sync". If
     * serialising the calendar item fails, the "bb" value is left out and the row is still
     * returned.
     */
    protected final ContentValues createEmailValues(int ownerId, int orgId, int reminderMinutes, String replyBody, int replyType) {
        MailSyncDataStore email = (MailSyncDataStore) this.getServices().peekStore((short) 256);
        if (email == null) {
            return null;
        } else {
            EmailData org = email.getMail(orgId);
            MeetingRequestData meetingReq = org.getMeetingRequest();
            ContentValues values = new ContentValues();
            String subject = replyBody != null ? replyBody : "";
            String originalSubject = org.getSubject();
            if (originalSubject == null) {
                originalSubject = "";
            }

            values.put("subject", subject + originalSubject);
            values.put("org_action", Integer.valueOf(replyType));
            values.put("org_id", Integer.valueOf(orgId));
            values.put("_to", org.getFromAddress());
            values.put("meet_state", Integer.valueOf(1));
            meetingReq.setStatus(reminderMinutes);
            FeedEntry m = new FeedEntry();
            CalendarItem calItem = meetingReq.getMeetingRequest();
            calItem.setReminderMinutes(Integer.valueOf(reminderMinutes));
            m.put(Z7Base.CALENDAR_ITEM, calItem);

            try {
                values.put("bb", Serializer.serialize((Object) m));
            } catch (Exception e) {
                Z7Logger.severe("Z7Account", "serialize failed,", e);
            }

            values.put("account_id", Integer.valueOf(this.getAccountId()));
            values.put("folder_id", Integer.valueOf(ownerId));
            return values;
        }
    }

    /**
     * The list of services pending re-enable lives in a comma-separated account preference, for
     * example "257,258". Adding skips ids already present.
     */
    public void addPendingReenable(short serviceId) {
        List serviceIds = this.getPendingReenableServices();
        if (!serviceIds.contains(serviceId)) {
            serviceIds.add(Short.valueOf(serviceId));
            this.savePendingReenable(serviceIds);
        }
    }

    /**
     * Rewrites the preference only when the id was present.
     */
    public void removePendingReenable(short serviceId) {
        List serviceIds = this.getPendingReenableServices();
        if (serviceIds.contains(serviceId)) {
            serviceIds.remove(Short.valueOf(serviceId));
            this.savePendingReenable(serviceIds);
        }
    }

    public boolean isPendingReenable(short serviceId) {
        return this.getPendingReenableServices().contains(serviceId);
    }

    /**
     * Parses the preference on every call. Pieces that are not numbers are skipped, so a malformed
     * value yields a shorter list rather than an error.
     */
    public List getPendingReenableServices() {
        Z7Preferences accountPrefs = PreferencesFactory.getAccountPreferences(this.session.getContext(), this.accountId, this.sourceId);
        List serviceStrings = Arrays.asList(accountPrefs.getString("services_pending_reenable", "").split(","));
        List serviceIds = new ArrayList();

        for (String service : (List<String>) serviceStrings) {
            try {
                serviceIds.add(Short.valueOf(Short.parseShort(service)));
            } catch (NumberFormatException e) {
                // entries that are not numbers are skipped
            }
        }

        return serviceIds;
    }

    /**
     * Joins the ids with commas and commits the preference.
     */
    private void savePendingReenable(List serviceIds) {
        Z7Preferences accountPrefs = PreferencesFactory.getAccountPreferences(this.session.getContext(), this.accountId, this.sourceId);
        String value = TextUtils.join(",", serviceIds.toArray(new Short[serviceIds.size()]));
        accountPrefs.newEditor().putString("services_pending_reenable", value).commit();
    }

    /**
     * Only calendar (257) is handled. Its flag is cleared, its settings are sent and the mediator
     * is queued for a setting sync. Other ids keep their flag.
     */
    public void reenableService(short serviceId) {
        if (this.isPendingReenable(serviceId)) {
            switch (serviceId) {
                case 257:
                    this.removePendingReenable(serviceId);
                    this.getServiceManager().sendSettings(serviceId);
                    Vector v = new Vector();
                    v.add(this.getServiceManager());
                    this.session.getTaskExecutor().submitSettingSync(v);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks the endpoint state whether it is online. handleStatusChange uses this for the status2
     * column.
     */
    public boolean isConnected() {
        return this.getConnection().isOnline();
    }

    public ConnectionType getDefaultConnectionStatus() {
        return ConnectionType.CONNECTED;
    }

    public boolean canSync() {
        return true;
    }

    /**
     * The task type is not consulted; every caller gets the queue chosen in attachSession.
     */
    public TaskQueue getServiceDispatcher(SdTaskType ignored) {
        return this.dispatcher;
    }

    /**
     * Queues a PRUNE_DATA task with flags 0.
     */
    protected void pruneData(int type, int folderId) {
        SDTask shrinkTask = new SDTask(SdTaskType.PRUNE_DATA, this);
        shrinkTask.setFlags(0);
        this.session.getTaskManager().submit(shrinkTask);
    }

    /**
     * Registers both listeners on this account's preferences. stopListening unregisters the same
     * instances, so the fields must not be replaced in between.
     */
    private void registerPrefListeners() {
        Z7Preferences prefs = PreferencesFactory.getAccountPreferences(session.getContext(), accountId, sourceId);
        prefs.registerOnSharedPreferenceChangeListener(serviceListener);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    private void unregisterPrefListeners() {
        Z7Preferences prefs = PreferencesFactory.getAccountPreferences(session.getContext(), accountId, sourceId);
        prefs.unregisterOnSharedPreferenceChangeListener(serviceListener);
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    public void stopListening() {
        this.unregisterPrefListeners();
    }

    public ClientContext getConnectionSession() {
        return this.session;
    }
}
