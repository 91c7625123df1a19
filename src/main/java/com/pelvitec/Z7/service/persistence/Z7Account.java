/*
 * Models one client account and runs its life: restored from stored fields or created fresh, bound
 * to a ClientContext, finished at login, moved through status changes and removed. Each account
 * owns an EndpointState for its connection, a settings mediator registered on the transport, a map
 * of per-service states and the sync content handlers built for enabled services. State changes
 * leave through requestServiceStateChange and the mediator, and come back through setServiceState,
 * which updates internal state, the platform sync flags and the content provider. Most methods
 * need initWithContext to have run, since it sets m_context, m_state, m_cache and the callback
 * handler.
 */
package com.pelvitec.Z7.service.persistence;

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

import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.common.Z7FolderSettings;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.EmailFeatureSettings;
import com.pelvitec.Z7.common.settings.NotSynchronizedConfiguration;
import com.pelvitec.Z7.common.settings.SharedPreferencesConfiguration;
import com.pelvitec.Z7.common.settings.SynchronizedConfiguration;
import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.Z7Servant;
import com.pelvitec.Z7.service.attachment.AttachmentDownloader;
import com.pelvitec.Z7.service.attachment.Z7AttachmentDownloaderImpl;
import com.pelvitec.Z7.service.im.Z7ClientInstantMessagingService;
import com.pelvitec.Z7.service.reporting.ReportFactory;
import com.pelvitec.Z7.service.settings.ANClientSettingsStorage;
import com.pelvitec.Z7.service.settings.SDCalendarSettingsStorage;
import com.pelvitec.Z7.service.settings.SDContactSettingsStorage;
import com.pelvitec.Z7.service.settings.SDFeedSettingsStorage;
import com.pelvitec.Z7.service.settings.SDIMSettingsStorage;
import com.pelvitec.Z7.service.settings.SDMailSettingsStorage;
import com.pelvitec.Z7.service.settings.SDServiceSettingsStorageHandler;
import com.pelvitec.Z7.service.settings.SDSettingChangeListener;
import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.LowPriorityChangesConfiguration;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskQueue;
import com.pelvitec.Z7.shared.FilteredFolderSettings;
import com.pelvitec.Z7.shared.ImServiceConstants;
import com.pelvitec.Z7.shared.PreferenceConstants;
import com.pelvitec.Z7.shared.ResponseListener;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.Z7.util.TextUtil;
import com.pelvitec.Z7.util.UidGenerator;
import com.pelvitec.Z7.util.Z7UidGenerator;
import com.pelvitec.asimov.reporting.IReportHandler;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.Z7ClientAccountCreator;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.client.connection.ConnectionListener;
import com.pelvitec.client.connection.EndpointConnectionFactory;
import com.pelvitec.client.connection.Z7ClientConnectionManager;
import com.pelvitec.client.endpoint.EndpointConnection;
import com.pelvitec.client.endpoint.EndpointState;
import com.pelvitec.datatransfer.Z7SimpleDataTransferServiceProvider;
import com.pelvitec.security.SecurityUtil;
import com.pelvitec.setting.Z7ServiceSetupHandler;
import com.pelvitec.setting.Z7ServiceState;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingValue;
import com.pelvitec.setting.Z7SettingsMediator;
import com.pelvitec.sync.SDSyncContentHandlerImpl;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.SDSyncServiceInfo;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7ClientMailChangeKey;
import com.pelvitec.sync.Z7ClientSyncTxLog;
import com.pelvitec.sync.Z7LogChangeMergerImpl;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncCommon;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.sync.pim.Z7EmailData;
import com.pelvitec.sync.pim.Z7MeetingRequestData;
import com.pelvitec.transport.Z7EndpointInfo;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class Z7Account implements Z7ServiceSetupHandler {
    /**
     * Preference key holding the content ids of services waiting to be re-enabled, stored as one
     * comma-joined string; read by getServicesPendingReenable and written by
     * saveServicesPendingReenable.
     */
    private static final String KEY_SERVICES_PENDING_REENABLE = "services_pending_reenable";

    private static final String TAG = "Z7Account";

    // Content ids of the services known to an account.
    public static final List<Short> KNOWN_SERVICE_TYPES = Collections.unmodifiableList(Arrays.asList(new Short[] { (short) 256,
            (short) 261, (short) 258, (short) 257, (short) 283,
            (short) 282, (short) 284 }));
    /**
     * Subset of the known services whose enabled flag updateServiceStatesFromExternalStates reads
     * back from the platform's sync-automatically setting.
     */
    public static final List<Short> EXTERNAL_SERVICES = Collections.unmodifiableList(Arrays.asList(new Short[] { (short) 258, (short) 257 }));

    public static String ACCOUNT_STORE = "Z7Accounts";

    // Account manager related fields.
    public String m_accountManagerType;
    /**
     * Together with m_accountManagerType this names the platform account that getAccount builds;
     * setAMaccount refuses to set it a second time.
     */
    public String m_accountManagerName;

    public String m_name;
    public int m_id;
    private int m_clientId;
    public int m_recordId = -1;

    public boolean m_allowPasswordSave = false;
    public boolean m_needsPasswordSave = false;
    public String m_username;
    /**
     * Holds the hex text of the encrypted password as written by setPassword; getAccountPw returns
     * it as stored, getPassword decrypts it through the context, and flushPassword empties it.
     */
    private String m_password;
    public String m_email;
    public String m_enterprise = "";
    /**
     * Account status byte with the names listed in getAccountStatusString; setStatus changes it
     * and fires the callbacks and broadcasts for the change.
     */
    public byte m_accountStatus;
    public String m_logoId = "";
    public String m_provisionName = "";
    /**
     * Selects which scope predicate holds: 0 to 3 and 8 count as email, 5 as IM, 6 as push
     * notification and 7 as feed.
     */
    public int m_scope;
    public String m_url = "";
    public long m_lastSync;
    public int m_ispServerId = -1;
    public int m_mode = 0;
    public boolean m_doCerts = false;

    private Z7TransportAddress m_endpoint;

    /**
     * Content id to last confirmed service state; an id with no entry reads as -1 in
     * getServiceState. Filled by setServiceStateInternal and rebuilt by createServiceStates.
     */
    protected HashMap<Short, Z7ServiceState> m_serviceStates = new HashMap<Short, Z7ServiceState>();
    /**
     * State changes handed to the mediator but not yet confirmed. setServiceState removes an entry
     * once the confirmed state matches, and requestServiceStateChange removes it again when its
     * commit fails.
     */
    protected HashMap<Short, Byte> m_activeRequests = new HashMap<Short, Byte>();
    /**
     * A state wanted while another request for the same service is still active; setServiceState
     * replays it as a new request once the active one is answered with a different state.
     */
    protected HashMap<Short, Byte> m_pendingRequests = new HashMap<Short, Byte>();

    /**
     * Endpoint status: 0 at start, 1 when the endpoint is up and 2 when it is down, as logged by
     * setEndpointStatus.
     */
    public byte m_endpointStatus = 0;

    /**
     * Sync handlers keyed by content id; only initializeServiceHandler adds entries, and only for
     * data stores that report themselves syncable.
     */
    private final HashMap<Short, Z7SyncContentHandler> m_syncHandlers;

    /**
     * Guards initCoreServices so that the mediator is created and registered on the transport only
     * once.
     */
    private boolean m_coreServicesInitalized = false;

    private EndpointState m_state;
    protected ClientContext m_context;

    public Z7EndpointInfo m_endpointInfo;
    /**
     * When true, initCoreServices connects the endpoint as soon as the mediator is registered; the
     * record-based constructor sets it to false.
     */
    private boolean m_startOnline;

    // Account manager account, created lazily from name and type.
    private Account mAmAccount;

    /**
     * Turns a status byte into a name for logging; any value outside 0 to 8 gives "unknown value".
     */
    public static String getAccountStatusString(byte status) {
        String statusString;
        switch (status) {
        case 0:
            statusString = "UNKNOWN";
            break;
        case 1:
            statusString = "NEW";
            break;
        case 2:
            statusString = "REGISTERED";
            break;
        case 3:
            statusString = "LOGGED_IN";
            break;
        case 4:
            statusString = "REQUIRES_RELOGIN";
            break;
        case 5:
            statusString = "REMOVING";
            break;
        case 6:
            statusString = "EXPIRED";
            break;
        case 7:
            statusString = "SYNCING";
            break;
        case 8:
            statusString = "RELOGIN_NOT_POSSIBLE";
            break;
        default:
            statusString = "unknown value";
        }
        return statusString;
    }

    /**
     * Shared setup for both public constructors. The record-based constructor passes status 2 here
     * and then overwrites it with its own status argument.
     */
    private Z7Account(boolean startOnline, int id, int clientId, byte status) {
        m_id = id;
        m_clientId = clientId;
        m_accountStatus = status;
        m_startOnline = startOnline;

        m_syncHandlers = new HashMap<Short, Z7SyncContentHandler>(3);
        m_dataStoreChangeCount = new ConcurrentHashMap<Integer, Integer>();
    }

    /**
     * Get the account manager account or null if not available.
     */
    public Account getAccount() {
        // The Account is created once and cached. While the name or the type is still empty
        // nothing is cached and null is returned, so a later call retries after setAMaccount or
        // the fields are filled.
        if (mAmAccount == null) {
            if (!TextUtils.isEmpty(m_accountManagerName) && !TextUtils.isEmpty(m_accountManagerType)) {
                mAmAccount = new Account(m_accountManagerName, m_accountManagerType);
            }
        }
        return mAmAccount;
    }

    @Override
    public String toString() {
        return "[Z7Account][" + m_name + " id:" + m_id + "]";
    }

    /**
     * Restores an account from stored fields without binding a context, so init(ClientContext)
     * must run before any method that uses the connection, the cache or callbacks.
     */
    public Z7Account(
            String name, int id, int recordId, boolean allowPasswordSave, boolean needsPasswordSave, String username, String password,
            Z7TransportAddress endpoint, String email, String enterprise, byte status, String logoId, int scope, String url, long lastsync, int ispServerId,
            int mode, boolean certs, boolean isExclusive, String provName, int clientId, String amType, String amName) {
        this(false, id, clientId, (byte) 2);

        m_accountManagerType = amType;
        m_accountManagerName = amName;

        m_name = name;
        m_provisionName = provName;
        m_recordId = recordId;
        m_allowPasswordSave = allowPasswordSave;
        m_needsPasswordSave = needsPasswordSave;
        m_username = username;
        m_password = password;
        m_email = email;
        m_enterprise = enterprise;
        m_accountStatus = status;
        m_logoId = logoId;
        m_scope = scope;
        m_url = url;
        m_lastSync = lastsync;
        m_ispServerId = ispServerId;
        m_mode = mode;
        m_doCerts = certs;
        
        // The address is applied to the connection only later, in initWithContext, because the
        // EndpointState does not exist yet at this point.
        m_endpoint = endpoint;
    }
    
    /**
     * Read and written only through the synchronized isProcessingRelogin and setProcessingRelogin,
     * so the flag is seen consistently across threads.
     */
    private boolean m_processingRelogin;
    private Z7SimpleDataTransferServiceProvider m_dataServiceProvider;
    private Z7ClientSettingsMediator m_settingMediator;

    /**
     * In-memory copy of the datastore_count column of the ServiceInfo rows, keyed by content id;
     * getDataStoreChangeCount fills it from the provider on a miss.
     */
    private final ConcurrentHashMap<Integer, Integer> m_dataStoreChangeCount;

    private Bundle m_loginParameters;

    private CallbackHandler m_callbackHandler;
    /**
     * Delay in milliseconds handed to broadcastEvent by the autosync preference listener together
     * with a key built from the account and client ids.
     */
    static final private int AUTOSYNC_SETTINGS_CHANGE_NOTIFICATION_DELAY = 5000;

    /**
     * Creates a new account with status 1 (NEW) and binds the context at once, so the endpoint
     * state and cache are ready on return.
     */
    public Z7Account(ClientContext context, boolean startOnline, int id, int clientId) {
        this(startOnline, id, clientId, (byte) 1);
        initWithContext(context);
    }

    public EndpointState getEndpointState() {
        return m_state;
    }

    public EndpointConnection getConnection() {
        return m_state.getConnection();
    }

    /**
     * Expired accounts (status 6) are skipped unless pingExpiredAccounts is true; setStatus passes
     * false when it pings every account after an expiry.
     */
    public void pingEndpoint(boolean pingExpiredAccounts) {
        if (pingExpiredAccounts || !isExpired()) {
            getConnection().sendPing();
        }
    }

    private boolean isExpired() {
        return m_accountStatus == 6;
    }

    /**
     * Maps connectionUp true to endpoint status 1 and false to 2 and leaves the rest to
     * setEndpointStatus.
     */
    public void setAccountConnectionUp(boolean connectionUp, boolean timeoutDeliveriesIfNeeded) {
        if (!connectionUp) {
            setEndpointStatus((byte) 2);
        } else {
            setEndpointStatus((byte) 1);
        }
    }

    /**
     * Changes the status without logging, service activation, pending-data sending or the status
     * callback that setEndpointStatus performs.
     */
    public void setEndpointStatusSilent(byte status) {
        if (m_endpointStatus != status) {
            m_endpointStatus = status;
        }
    }

    /**
     * Submits one sync-pending-changes task per non-null handler. It is called only when the
     * endpoint is up (1) and the account is logged in (3), from setEndpointStatus or from
     * setStatus, whichever makes the pair true.
     */
    private void sendPendingData() {
        Z7Logger.d(TAG, "Sending pending TXs and attachments for " + m_name);
        Collection<Z7SyncContentHandler> syncContentHandlers = getSyncContentHandlers();
        for (Z7SyncContentHandler scHandler : syncContentHandlers) {
            if (scHandler != null) {
                getTaskExecutor().submitSyncPendingChanges(this, (SDSyncServiceInfo) scHandler.getServiceInfo(), false);
            }
        }
    }

    public void setEndpointStatus(byte status) {
        // This check only logs; the down status is still applied below.
        if (status == 2 && m_context.getConnectionManager().isConnected() && (isIMScope() || isFeedScope() || isPushNotificationScope())) {
            Z7Logger.e(TAG, "should not silence IM/Feed/Ping endpoint if connection is up " + this);
        }

        if (m_endpointStatus != status) {
            byte prevStatus = m_endpointStatus;
            m_endpointStatus = status;
            // A change from the initial status 0 is logged the same way as a change between up and
            // down.
            if (m_endpointStatus == 1 && (prevStatus == 2 || prevStatus == 0)) {
                Z7Logger.i(TAG, "Endpoint corresponding to account " + m_name + " is up, account status " + getAccountStatusString(m_accountStatus));
            } else if (m_endpointStatus == 2 && (prevStatus == 1 || prevStatus == 0)) {
                Z7Logger.i(TAG, "Endpoint corresponding to account " + m_name + " is down");
            }

            // checking the status if endpoint is up.
            if (status == 1) {
                ArrayList<Short> toBeActivatedServices = null;
                // When the endpoint comes up, an email account without a mail handler gets 256 and
                // 261 activated, and otherwise an IM account with no client service 283 in the
                // cache gets 283. Only the first matching branch runs, and m_cache must already
                // exist.
                if (isEmailScope() && !m_syncHandlers.containsKey((short) 256)) { // mail
                    toBeActivatedServices = new ArrayList<Short>();
                    toBeActivatedServices.add((short) 256);
                    toBeActivatedServices.add((short) 261);
                } else if (isIMScope() && m_cache.getClientService((short) 283) == null) { // Im
                    toBeActivatedServices = new ArrayList<Short>();
                    toBeActivatedServices.add((short) 283);
                }

                if (toBeActivatedServices != null) {
                    Z7Logger.i(TAG, "the required services were not activated during the provision. Services: " + toBeActivatedServices);
                    activateServices(toBeActivatedServices);
                }
            }
            
            // Queued changes go out only when the endpoint is up and the account is logged in at
            // the same time.
            if (status == 1 && m_accountStatus == 3) {
                sendPendingData();
            }

            // The status-changed callback is sent only when the status actually changed, since the
            // whole block sits inside the inequality test.
            m_callbackHandler.dispatchCallback(m_callbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_NOTIFY_ENDPOINT_STATUS_CHANGED.getEventId(), m_id), m_clientId);
        }
    }

    /**
     * Status 4 passes the test even when unchanged. accountStatusChanged then does nothing because
     * old and new are equal, but the pending-data check and broadcastStatusUpdated still run, so
     * repeated relogin requests are broadcast again.
     */
    public void setStatus(byte status) {
        byte prevStatus = m_accountStatus;
        m_accountStatus = status;

        if (prevStatus != status || status == 4) {
            Z7Logger.v(TAG, "account status changed " + getAccountStatusString(status) + " prev:" + prevStatus);
            accountStatusChanged(status, prevStatus);

            if (m_endpointStatus == 1 && m_accountStatus == 3) {
                sendPendingData();
            } else if (isExpired()) {
                for (Z7Account acc : m_context.getSystemDataCache().getAccounts()) {
                    acc.pingEndpoint(false);
                }

                Z7Servant.reportableError(m_context.getServiceHandler(), m_context.getContext(), Z7ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED);
            }

            // Leaving the expired state (6) posts message 43 to the service handler.
            if (prevStatus == 6) {
                Message.obtain(m_context.getServiceHandler(), 43).sendToTarget();
            }

            broadcastStatusUpdated();
        }
    }

    /**
     * Broadcasts the account id and current status byte to the client.
     */
    public void broadcastStatusUpdated() {
        Z7Logger.v(TAG, "broadcastStatusUpdated");
        Intent intent = new Intent("com.valrevio.Z7.ACCOUNT_STATUS_UPDATED");
        intent.putExtra("account_id", m_id);
        intent.putExtra("account_status", m_accountStatus);

        m_context.getEventBroadcaster().broadcastEvent(intent, m_clientId);
    }

    private void broadcastInfoUpdated() {
        Z7Logger.v(TAG, "broadcastInfoUpdated");
        Intent intent = new Intent("com.valrevio.Z7.ACCOUNT_INFO_UPDATED");
        intent.putExtra("account_id", m_id);

        m_context.getEventBroadcaster().broadcastEvent(intent, m_clientId);
    }

    /**
     * On a real change it sends the status callback, writes status and status2 (1 while the
     * endpoint is online) to the account row, and then sends the callbacks that belong to the new
     * or old status.
     */
    private void accountStatusChanged(byte newStatus, byte oldStatus) {
        Z7Logger.v(TAG, "accountStatusChanged : " + oldStatus + " -> " + newStatus + " Account:" + this);
        final CallbackHandler cbHandler = m_callbackHandler;

        if (newStatus == oldStatus) {
            Z7Logger.v(TAG, "status did not change.:" + newStatus);
        } else {
            m_callbackHandler.dispatchCallback(m_callbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_NOTIFY_ACCOUNT_STATUS_CHANGED.getEventId(), m_id), m_clientId);
            ContentValues values = new ContentValues();
            values.put("status", newStatus);
            values.put("status2", isPushEnabled() ? 1 : 0);

            m_context.getContext().getContentResolver().update(Z7Content.Accounts.CONTENT_URI, values, "account_id=" + m_id, null);
            
            // Registration (2) of an account that is neither feed nor push scope sends callback 98
            // with the account details, then an account-added callback built from a cloned bundle
            // so the two dispatches do not share one Bundle.
            if (newStatus == 2) {
                Z7Logger.d(TAG, "Login completed.");
                if (isFeedScope() == false && isPushNotificationScope() == false) {
                    Bundle statusData = new Bundle();
                    statusData.putString("nickname", m_name);
                    statusData.putString("username", m_username);
                    statusData.putString("email", m_email);
                    statusData.putInt("account_id", m_id);
                    statusData.putString("isp", m_logoId);
                    statusData.putString("email", m_email);
                    statusData.putBoolean("is_email_scope", isEmailScope());
                    statusData = cbHandler.obtain(98, 4, m_id, null, statusData);
                    cbHandler.dispatchCallback(statusData, getClientId());

                    Bundle accountAddedData = (Bundle) statusData.clone();
                    Bundle bundle = cbHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ACCOUNT_ADDED.getEventId(), 4, m_id, accountAddedData, null);
                    cbHandler.dispatchCallback(bundle, getClientId());
                }
            } else if (newStatus == 5) {
                cbHandler.dispatchCallback(cbHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ACCOUNT_REMOVED.getEventId(), m_id), getClientId());
                cbHandler.dispatchCallback(cbHandler.obtain(80, m_id), getClientId());
            }

            // Callback 88 is sent on entering or on leaving status 4; both cannot fire for one
            // change, because this block only runs when old and new differ.
            if (oldStatus == 4) {
                cbHandler.dispatchCallback(cbHandler.obtain(88, m_id), getClientId());
            }

            if (newStatus == 4) {
                cbHandler.dispatchCallback(cbHandler.obtain(88, m_id), getClientId());
            }
        }
    }

    /**
     * Sets the address on the connection first, because updateEndpointAddressesInsideServices
     * reads it back from there for the mediator, the data provider and each handler.
     */
    public void setEndpointAddress(Z7TransportAddress newAddress) {
        getConnection().setAddress(newAddress);
        updateEndpointAddressesInsideServices();
    }

    /**
     * Returns its argument unchanged, so callers such as the feed branch of setServiceState can
     * log the decision; false disconnects with true passed.
     */
    public boolean updateConnection(boolean connectionRequired) {
        if (connectionRequired) {
            m_state.connect();
        } else {
            m_state.disconnect(true);
        }
        return connectionRequired;
    }

    /**
     * Builds the mediator for the current endpoint address and makes this account its setup
     * handler, so advertisements and confirmed states call back into buildServiceAdvertisement and
     * setServiceState. The account id is narrowed to a byte for the transport, so only its low
     * eight bits identify the account there. Needs initWithContext first.
     */
    public void initCoreServices() {
        if (!m_coreServicesInitalized) {
            m_settingMediator = createSettingsMediator(m_context, getConnection().getAddress());
            Z7TransportMultiplexer transport = m_context.getConnectionContext().getTransport();
            m_settingMediator.initialize(null, transport);
            m_settingMediator.setServiceSetupHandler(this);

            transport.setContentHandler((byte) m_id, (short) 255, m_settingMediator);

            if (m_startOnline) {
                m_state.connect();
            }

            m_coreServicesInitalized = true;
        }
    }

    /**
     * Overridable factory for the settings mediator used by initCoreServices.
     */
    protected Z7ClientSettingsMediator createSettingsMediator(ClientContext context, Z7TransportAddress endPointAddress) {
        return new Z7ClientSettingsMediator(context, this, endPointAddress);
    }

    /**
     * True only once core services are up and the cache exists and has run its init.
     */
    public boolean isInitialSetupCompleted() {
        return m_coreServicesInitalized && m_cache != null && m_cache.m_initialized;
    }

    /**
     * Creates a handler at most once per content id, and only when the cache has a data store for
     * it that is syncable. The store serves as both data-store arguments of the service info, and
     * the transaction log gets its own change merger.
     */
    private void initializeServiceHandler(short contentId) {
        if (!m_syncHandlers.containsKey(contentId)) {
            Z7ClientService service = m_cache.getDataStore(contentId);
            Z7Logger.d(TAG, "DataStore:" + service);

            if (service != null && service.isSyncable()) {

                Z7ClientSyncDataStore syncDataStore = (Z7ClientSyncDataStore) service;

                SDSyncServiceInfo serviceInfo = new SDSyncServiceInfo(m_context.getSystemDataCache(), m_context.getConnectionContext().getTransport(),
                        getConnection().getAddress(), this, contentId, null, syncDataStore, syncDataStore, Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT);

                Z7ClientSyncTxLog txLog = new Z7ClientSyncTxLog(m_cache, new Z7LogChangeMergerImpl(), contentId);
                Z7SyncContentHandler syncHandler = getSDSyncContentHandler(contentId, syncDataStore, serviceInfo, txLog);
                m_syncHandlers.put(contentId, syncHandler);
            }
        }
    }

    /**
     * Overridable factory for sync handlers; initDataStoreAndSyncHandler casts the stored handler
     * back to this type.
     */
    protected SDSyncContentHandlerImpl getSDSyncContentHandler(short contentId, Z7ClientSyncDataStore syncDataStore, SDSyncServiceInfo serviceInfo,
            Z7ClientSyncTxLog txLog) {
        return new SDSyncContentHandlerImpl(m_context, Z7SyncCommon.Z7_SYNC_HANDLER_CLIENT, null, syncDataStore, serviceInfo, txLog, true);
    }

    public void removeServiceHandler(short contentId) {
        m_syncHandlers.remove(contentId);
    }

    /**
     * Advertises services and sends the global settings first, then queues a state-1 request
     * without commit for each service not already enabled. One setting sync task carrying the
     * local mediator then sends everything queued together.
     */
    public void activateServices(List<Short> services) {
        m_settingMediator.advertiseServices();
        m_settingMediator.sendGlobalSettings();

        for (short contentId : services) {
            Z7Logger.d(TAG, "ACTIVATING SERVICE:" + Z7TransportMultiplexer.contentIdToString(contentId));
            if (isServiceEnabled(contentId)) {
                Z7Logger.w(TAG, contentId + " was already activated.");
            } else {
                activateService(contentId, false);
            }
        }

        Z7Logger.d(TAG, "Committing service activations");
        // Call the settings method to send packets
        Vector v = new Vector();
        v.addElement(getLocalMediator());
        m_context.getTaskExecutor().submitSettingSyncTask(v);
    }

    /**
     * Does nothing while the mediator is null. The listed ids pass straight through; 258 first
     * sets local value 0/4 to true, which is the same setting holdServerUpdateContactsService
     * writes. Any other id is logged and ignored without a request.
     */
    public void activateService(short contentId, boolean commit) {
        if (m_settingMediator != null) {
            Z7Logger.i(TAG, "ACTIVATING service " + Z7TransportMultiplexer.contentIdToString(contentId) + " for account " + m_id);
            switch (contentId) {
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
                getSettingsMediator((short) 258).setLocalValue(0, 4, true, false);
                break;

            default:
                Z7Logger.w(TAG,
                        "FAILED Attempting to activate unsupported service content id=" + contentId + " supported=[261,256]");
                return;
            }
            requestServiceStateChange(contentId, (byte) 1, commit);
        }
    }

    /**
     * Resets the handler's sync map before asking for state 0, so stale mappings are not kept
     * while the server disables the service.
     */
    public void disableService(short contentId, boolean commit) {
        Z7SyncContentHandler syncContentHandler = getSyncContentHandler(contentId);
        if (null != syncContentHandler) {
            if (null != syncContentHandler.getSyncMap()) {
                syncContentHandler.getSyncMap().resetAll();
            }
        }

        requestServiceStateChange(contentId, (byte) 0, commit);
    }
    
    /**
     * Requests state 4, which isServicePaused tests for and which setServiceState treats specially
     * when the service later returns to 1.
     */
    public void pauseService(short contentId, boolean commit) {
        requestServiceStateChange(contentId, (byte) 4, commit);
    }

    /**
     * Binds the context, then builds the data store and handler for each known service whose
     * recorded state is neither -1 nor 0. Services not listed in the second switch, such as 261,
     * get no handler here.
     */
    public void init(ClientContext context) {
      Z7Logger.d(TAG, "init()");
        initWithContext(context);
        for (short contentId : KNOWN_SERVICE_TYPES) {
            byte state = getServiceState(contentId);
            Z7Logger.v(TAG, "handling ServiceState:" + contentId + " State:" + state);
            switch (state) {
            case -1: // fall through
            case 0:
                continue;
            }

            switch (contentId) {
            case 256:
            case 257:
            case 258:
            case 282:
            case 283:
            case 284:
                initDataStoreAndSyncHandler(contentId);
                break;
            }
        }
    }

    /**
     * Runs only once; a later call with another context is ignored. The steps follow the order in
     * which their fields are needed, and the preference listeners are registered last, after the
     * cache exists.
     */
    protected void initWithContext(ClientContext context) {
        if (m_context == null) {
            m_context = context;
            // The listener reads its starting value through m_context, so this call has to follow
            // the assignment above; with no context it would start at Integer.MAX_VALUE.
            mailMaxAgeChangeListener.init();
            
            ConnectionContext connectionContext = m_context.getConnectionContext();
            mTaskQueue = createTaskQueue(connectionContext);
            
            Z7DBSharedPreferences prefs = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_context.getContext(), m_clientId);
            mLPconfig = new LowPriorityChangesConfiguration(new SharedPreferencesConfiguration(prefs));
            // The timeout is read on every get, so a changed low-priority timeout takes effect
            // without rebuilding the endpoint state.
            Source<Long> inactivitySource = new Source<Long>() {
                @Override
                public Long get() {
                    return (long) mLPconfig.getLowPriorityTimeout();
                }
            };
            
            EndpointConnectionFactory endpointConnectionFactory = connectionContext.getEndpointConnectionFactory();
            m_state = new EndpointState(endpointConnectionFactory.create(getEndpointConnectionType(), (byte) m_id), getEndpointStateConnectionListener(),
                    inactivitySource, connectionContext.getInactivityHandler());
            m_callbackHandler = m_context.getCallbackHandler();

            getConnection().setAddress(m_endpoint);
            m_state.setAlwaysOnline(isAlwaysOnline());
            m_cache = new AccountDataCache(m_context, this);
            registerPreferenceListener();
        }
    }

    protected TaskQueue createTaskQueue(ConnectionContext connectionContext) {
        return connectionContext.getTaskQueue();
    }

    /**
     * Whether the endpoint state of this account is kept always online.
     */
    protected boolean isAlwaysOnline() {
        return true;
    }

    /**
     * Copies every known service's internal state to the platform sync flags; nothing happens
     * until the platform account is available.
     */
    public void setExternalServiceStatesFromInternalStates() {
        Account amAccount = getAccount();
        if (amAccount != null) {
            for (short s : KNOWN_SERVICE_TYPES) {
                byte state = getServiceState(s);
                setServiceStateExternal(s, state);
            }
        }
    }

    /**
     * Returns null, with a warning, when no context was ever bound. Otherwise it runs the cache's
     * init on first use and returns the same cache after that.
     */
    public AccountDataCache getCache() {
        if (m_cache == null) {
            Z7Logger.w(TAG, "Account hasn't been initialized");
            return null;
        }

        if (!m_cache.m_initialized) {
            m_cache.init();
        }

        return m_cache;
    }

    /**
     * @return true if the account is an email account
     */
    public final boolean isEmailScope() {
        return m_scope == 1 || m_scope == 2
                || m_scope == 3 || m_scope == 0
                || isEASScope();
    }

    public final boolean isIMScope() {
        return m_scope == 5;
    }

    public final boolean isFeedScope() {
        return m_scope == 7;
    }

    public final boolean isPushNotificationScope() {
        return m_scope == 6;
    }

    /**
     * An IM-scope account whose logo id matches this fixed value, compared without regard to case.
     */
    public final boolean isPingChatAccount() {
        return isIMScope() && "mylife".equalsIgnoreCase(m_logoId);
    }

    public final boolean isEASScope() {
        return m_scope == 8;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both rest on m_id alone, so two objects restored for the same
        // account id are interchangeable in hashed collections.
        return this == o || o instanceof Z7Account && ((Z7Account) o).m_id == m_id;
    }

    @Override
    public int hashCode() {
        return m_id;
    }

    /**
     * Tries to determine if this account is actually the same as the provided
     * account.
     */
    public boolean matches(Z7Account acc) {
        // Two accounts match when they have the same non-empty email ignoring case, or the same
        // logo id, username, url and scope. Example: emails that differ only in letter case match
        // even if the usernames differ.
        return (m_email != null && m_email.length() != 0 && acc.m_email != null && m_email.toLowerCase().equals(acc.m_email.toLowerCase())) ||
        m_logoId.equals(acc.m_logoId) && m_username.equals(acc.m_username) && m_url.equals(acc.m_url) && m_scope == acc.m_scope;
    }

    public Z7SettingsMediator getSettingsMediator(short contentId) {
        return m_settingMediator.getSettingsMediator(contentId);
    }

    public Z7ClientSettingsMediator getLocalMediator() {
        return m_settingMediator;
    }

    /**
     * HashMap key sets and value collections are live views, so callers see handlers added or
     * removed afterwards.
     */
    public Set<Short> getSyncContentHandlerIds() {
        return m_syncHandlers.keySet();
    }

    public Collection<Z7SyncContentHandler> getSyncContentHandlers() {
        return m_syncHandlers.values();
    }

    public Z7SyncContentHandler getSyncContentHandler(short contentId) {
        return m_syncHandlers.get(contentId);
    }

    public HashMap<Short, Byte> getActiveRequests() {
        return m_activeRequests;
    }

    @Override
    public Z7Result buildServiceAdvertisement(List advertisedServices) {
        for (short contentId : KNOWN_SERVICE_TYPES) {
            if (isServiceSupported(contentId)) {
                Z7ServiceState state = m_serviceStates.get(contentId);
                if (state == null) {
                    state = new Z7ServiceState(contentId, (byte) 0);
                }

                advertisedServices.add(state);
            }
        }

        return Z7Result.Z7_OK;
    }

    @Override
    public byte getServiceState(short contentId) {
        Z7ServiceState state = m_serviceStates.get(contentId);
        return state == null ? -1 : state.getState();
    }

    public boolean isServiceEnabled(short contentId) {
        return (getServiceState(contentId) == 1);
    }
    
    public boolean isServicePaused(short contentId) {
        return (getServiceState(contentId) == 4);
    }

    public boolean isServiceAvailable(short contentId) {
        return (getServiceState(contentId) != -1);
    }

    /**
     * A calendar state (257) is dropped unless the context supports calendar sync for this account
     * type, and 284 is stored as 1 whatever state was asked for. Example: an advertisement listing
     * 284 with state 0 records 1.
     */
    private void setServiceStateInternal(short contentId, short state) {
        boolean isCalendar = (contentId == 257);
        if (!isCalendar || m_context.canSupportCalendarSync(m_accountManagerType)) {
            if (contentId == 284) {
                state = 1;
            }

            Z7ServiceState s = m_serviceStates.get(contentId);
            if (s == null) {
                s = new Z7ServiceState(contentId, (byte) state);
                m_serviceStates.put(contentId, s);
            } else {
                s.setState((byte) state);
            }
        }
    }
    
    /**
     * Maps the state to the platform's syncable value: -1 gives 0, 0 to 4 give 1 and anything else
     * gives -1. Auto-sync is turned on only for state 1. Example: paused (4) becomes syncable 1
     * with auto-sync off. Nothing changes without a platform account, a known authority or
     * support.
     */
    public void setServiceStateExternal(short contentId, short state) {
        Account amAccount = getAccount();

        if (amAccount != null) {
            int isSyncable;
            switch (state) {
            case -1:
                isSyncable = 0;
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                isSyncable = 1;
                break;
            default:
                isSyncable = -1;
                break;
            }

            Z7Logger.d(TAG, String.format("setServiceStateExternal %s(%d) -> %d/%d", Z7TransportMultiplexer.contentIdToString(contentId), contentId, state, isSyncable));

            String authority = m_context.getAuthorityForContentId(contentId);

            if (authority != null) {
                if (isServiceSupported(contentId)) {
                    boolean enabled = (state == 1);
                    int currentSyncable = ContentResolver.getIsSyncable(amAccount, authority);
                    boolean currentState = ContentResolver.getSyncAutomatically(amAccount, authority);

                    Z7Logger.d(TAG, "setServiceStateExternal account: " + amAccount + ", authority: " + authority);
                    Z7Logger.d(TAG, String.format("setServiceStateExternal %s(%d) syncable: %d->%d", Z7TransportMultiplexer.contentIdToString(contentId),
                            contentId, currentSyncable, isSyncable));
                    Z7Logger.d(TAG, String.format("setServiceStateExternal %s(%d) enabled: %s->%s", Z7TransportMultiplexer.contentIdToString(contentId),
                            contentId, String.valueOf(currentState), String.valueOf(enabled)));
                    
                    ContentResolver.setIsSyncable(amAccount, authority, isSyncable);
                    ContentResolver.setSyncAutomatically(amAccount, authority, enabled);
                }
            }
        }
    }

    /**
     * Ignores empty or unchanged addresses. m_email changes in memory before the update, but the
     * info broadcast and the true result come only when the provider reports at least one updated
     * row.
     */
    public boolean setEmail(String email) {
        Z7Logger.v(TAG, "setEmail: " + email);
        boolean changed = false;

        if (!TextUtils.isEmpty(email) && !email.equals(m_email)) {
            m_email = email;
            ContentValues values = new ContentValues();
            values.put("email", m_email);
            int result = m_context.getContext().getContentResolver().update(Z7Content.Accounts.CONTENT_URI, values, "account_id=" + m_id, null);
            Z7Logger.i(TAG, "email updated for account " + m_id + " with result:" + result);

            if (result > 0) {
                broadcastInfoUpdated();
                changed = true;
            }
        } else {
            Z7Logger.v(TAG, "No action for setEmail:" + email);
        }
        return changed;
    }

    /**
     * For each available service in EXTERNAL_SERVICES, reads the platform auto-sync flag. If a
     * request is already active, a matching flag cancels any pending request, and a different one
     * is queued as pending. Without an active request, a flag that disagrees with the enabled
     * state starts a new request.
     */
    public void updateServiceStatesFromExternalStates() {
        Z7Logger.v(TAG, "updateServiceStatesFromExternalStates " + m_name);

        for (short serviceId : EXTERNAL_SERVICES) {
            boolean isServiceAvailable = isServiceAvailable(serviceId);

            if (isServiceAvailable) {
                short state = getServiceStateExternal(serviceId);
                Byte activeRequest = m_activeRequests.get(serviceId);
                Byte pendingRequest = m_pendingRequests.get(serviceId);

                if (activeRequest != null) {
                    Z7Logger.i(TAG, "Service " + serviceId + " has already active ->" + activeRequest + " and pending ->" + pendingRequest);

                    // Service has active state request is this same state now
                    if (state == activeRequest) {
                        Z7Logger.i(TAG, "Service " + serviceId + ". Cancelling pending.");
                        m_pendingRequests.remove(serviceId);
                    } else {
                        // The platform reports only on or off, so anything but 1 becomes pause (4)
                        // rather than disable (0).
                        state = (short) (state == 1 ? 1 : 4);
                        Z7Logger.i(TAG, "Service " + serviceId + ". Adding pending ->" + state);
                        m_pendingRequests.put(serviceId, (byte) state);
                    }
                } else if (state == 1 != isServiceEnabled(serviceId)) {
                    Z7Logger.v(TAG, "updateServiceStateExternal for " + serviceId + " to " + state + "(act:" + activeRequest + " pnd:" + pendingRequest + ")");
                    state = (short) (state == 1 ? 1 : 4);

                    // For this logo id, when the password needs saving, contacts auto-sync is
                    // turned off and a relogin broadcast is sent instead of requesting the change.
                    if (m_needsPasswordSave && m_logoId.equals("msn")) {
                        Account amAccount = getAccount();
                        if (amAccount != null) {
                            ContentResolver.setSyncAutomatically(amAccount, ContactsContract.AUTHORITY, false);
                        }

                        Intent intent = new Intent("com.valrevio.Z7.action.RELOGIN_ACCOUNT");
                        intent.putExtra("account_id", m_id);
                        intent.putExtra("username", m_username);
                        intent.putExtra("storing_pwd", true);
                        m_context.getEventBroadcaster().broadcastEvent(intent, m_clientId); // Force relogin.
                    } else {
                        m_activeRequests.put(serviceId, (byte) state);
                        getTaskExecutor().activateService(this, serviceId, state, true);
                    }
                } else {
                    Z7Logger.v(TAG, "skipping " + serviceId + " - state already " + state);
                }
            } else {
                Z7Logger.v(TAG, "skipping " + serviceId + " - not available");
            }
        }
    }

    /**
     * Only 257, 258 and 256 have an authority; every other id gives null.
     */
    public static String getServiceAuthority(int serviceId) {
        String authority = null;
        switch (serviceId) {
        case 257:
            authority = Z7ClientCalendarSyncDataStore.CALENDAR_AUTHORITY;
            break;
        case 258:
            authority = ContactsContract.AUTHORITY;
            break;
        case 256:
            authority = "com.valrevio.Z7.provider.email";
            break;
        }
        return authority;
    }
    
    /**
     * Returns 0 when no platform account exists. For 256, 257 and 258 it returns 1 or 0 from the
     * auto-sync flag, and -1 for any other id.
     */
    public short getServiceStateExternal(int serviceId) {
        Account amAccount = getAccount();

        if (amAccount == null) {
            Z7Logger.w(TAG, "Account email address is not initialized!");
            return 0;
        }

        int externalState = -1;
        switch (serviceId) {
        case 257:
        case 258:
        case 256: {
            boolean isEnabled = ContentResolver.getSyncAutomatically(amAccount, getServiceAuthority(serviceId));
            externalState = isEnabled ? 1 : 0;
        }
            break;
        }
        return (short) externalState;
    }

    /**
     * Calendar support is asked of the context, contacts support is tested against the account
     * type and authority, and every other content id counts as supported.
     */
    protected boolean isServiceSupported(short contentId) {
        String authority = m_context.getAuthorityForContentId(contentId);
        boolean canSupportCalendarSync;
        switch (contentId) {
        case 257:
            canSupportCalendarSync = m_context.canSupportCalendarSync(m_accountManagerType);
            break;
        case 258:
            canSupportCalendarSync = m_context.isSyncSupportedByAccount(m_accountManagerType, authority);
            break;
        default:
            canSupportCalendarSync = true;
            break;
        }
        
        return canSupportCalendarSync;
    }

    /**
     * The active request is recorded before the mediator sees it, so a quick confirmation in
     * setServiceState can match it. If the commit fails, the request is dropped and the platform
     * flags are set back to the current internal state, undoing an external toggle. The assert
     * only runs with assertions enabled.
     */
    private void requestServiceStateChange(short contentId, byte state, boolean commit) {
        assert m_settingMediator != null;

        m_activeRequests.put(contentId, state);
        m_settingMediator.requestServiceStateChange(contentId, state, isServicePendingReenable(contentId));

        if (commit) {
            Z7Result result = m_settingMediator.commit();
            if (Z7Result.Z7_FAILED(result)) {
                m_activeRequests.remove(contentId);
                short oldState = (short) getServiceState(contentId);
                setServiceStateExternal(contentId, oldState);
                Z7Logger.v(TAG, "requestServiceStateChange failed to change to " + state + ". setting external state back to " + oldState);
            }
        }
    }

    enum Z7AccountOnlineState {
        Z7_ACCOUNT_UNKNOWN_ONLINE_STATE,
        Z7_ACCOUNT_OFFLINE,
        Z7_ACCOUNT_PAUSED,
        Z7_ACCOUNT_WAITING_FOR_TRANSORT_SILENCE,
        Z7_ACCOUNT_ONLINE_ON_DEMAND,
        Z7_ACCOUNT_IN_PUSH_HOURS
    }

    Z7AccountOnlineState m_nOnlineState;

    @Override
    public Z7Result setServiceState(final short contentId, final short sstate) {
        byte state = (byte) sstate;
        Z7Logger.i(TAG, "Setting service state of " + Z7TransportMultiplexer.contentIdToString(contentId) + " from " + getServiceState(contentId) + " to "
                + state);

        Z7Result result;
        if (!isServiceSupported(contentId)) {// Platform doesn't support this
                                             // service
            Z7Logger.e(TAG, "Trying to set service state for UNSUPPORTED service " + Z7TransportMultiplexer.contentIdToString(contentId));
            result = Z7Result.Z7_E_UNSUPPORTED;

        } else {

            Byte activeRequest = m_activeRequests.get(contentId);
            // A confirmation that matches the active request completes it.
            if (activeRequest != null && activeRequest == state) {
                Z7Logger.i(TAG, "Service state change request for " + Z7TransportMultiplexer.contentIdToString(contentId) + " completed");
                m_activeRequests.remove(contentId);
            }

            // Any pending request is taken out here. If it differs from the confirmed state, it is
            // committed as a new request and E_FAIL is returned without applying the confirmed
            // state. A pending request equal to the confirmed state is simply dropped.
            Byte pendingRequest = m_pendingRequests.remove(contentId);
            if (pendingRequest != null && pendingRequest != state) {
                requestServiceStateChange(contentId, pendingRequest, true);
                Z7Logger.w(TAG, "Setting service state of " + Z7TransportMultiplexer.contentIdToString(contentId) + " failed. " + pendingRequest);
                result = Z7Result.Z7_E_FAIL;
            } else {
                SystemDataCache sdc = m_context.getSystemDataCache();
                
                // Captured before the internal update, because the transition rules below compare
                // the old state with the new one.
                byte oldState = getServiceState(contentId);
                
                setServiceStateInternal(contentId, (short) state);
                setServiceStateExternal(contentId, state);
  
                Intent intent = new Intent("com.valrevio.Z7.SERVICE_STATE_CHANGE");
                intent.putExtra("service_id", (int) contentId);
                intent.putExtra("service_state", state);
                m_context.getEventBroadcaster().broadcastEvent(intent, m_clientId);

                Bundle b = m_callbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SERVICE_STATE_CHANGED.getEventId(), contentId, state, Integer.valueOf(m_id), null);
                m_callbackHandler.dispatchCallback(b, m_clientId);
                
                // Moving to 0 deletes the ServiceInfo row and the cached count. Moving to 1 from
                // anything other than pause inserts a row with count 0, and for calendar it also
                // creates the precreated calendar and integrates it. Failures in this insert
                // branch are only logged.
                if ((oldState != state)) {
                    if (state == 0) {
                        ContentResolver cr = m_context.getContext().getContentResolver();
                        int deleted = cr.delete(Z7Content.ServiceInfo.CONTENT_URI, "account_id=" + m_id + " AND "
                                + "content_id=" + contentId, null);

                        Z7Logger.v(TAG, "disableService " + contentId + ", db removed records:" + deleted);
                        
                        m_dataStoreChangeCount.remove((int) contentId);

                    } else {
                        if ((state == 1) && (oldState != 4)) {
                            try {
                                ContentValues cv = new ContentValues();
                                cv.put("account_id", m_id);
                                cv.put("content_id", contentId);
                                cv.put("datastore_count", 0);
                                ContentResolver cr = m_context.getContext().getContentResolver();
                                Uri uri = cr.insert(Z7Content.ServiceInfo.CONTENT_URI, cv);
                                m_dataStoreChangeCount.put((int) contentId, 0);

                                Z7Logger.v(TAG, "ServiceInfo added " + uri);
                                if (257 == contentId) {
                                    Z7SyncContentHandler sh = getSyncContentHandler((short) 257);
                                    if (sh != null) {
                                        Z7ClientCalendarSyncDataStore ds = (Z7ClientCalendarSyncDataStore) sh.getDataStore();
                                        if (ds != null) {
                                            ds.createPrecreatedCalendarIfNeeded();
                                            ds.integrateToNativeCalendar();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Z7Logger.e(Z7Account.TAG, "todo - ", e);
                            }
                        }
                    }
                }

                // Freshly enabled means 1 coming from 0, -1 or from a service with no handler.
                // Example: 4 to 1 with an existing handler gives false, so nothing is wiped, and
                // the resume branch below sends queued changes instead.
                boolean isJustEnabled = (state == 1 && (oldState == 0 || oldState == -1 || !m_syncHandlers.containsKey(contentId)));

                switch (contentId) {
                // For contacts, a settings row is written for the platform account with ungrouped
                // contacts visible and should-sync following the state; a failed insert is only
                // logged. Enabling also clears the hold setting and submits it.
                case 258: {
                    Account amAccount = getAccount();
                    if (amAccount == null) {
                        Z7Logger.w(TAG, "Native account not available");
                        break;
                    }
                    
                    ContentValues cv = new ContentValues();
                    cv.put(ContactsContract.Settings.ACCOUNT_NAME, amAccount.name);
                    cv.put(ContactsContract.Settings.ACCOUNT_TYPE, amAccount.type);
                    cv.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
                    cv.put(ContactsContract.Settings.SHOULD_SYNC, (state == 1) ? 1 : 0);
                    try {
                        m_context.getContext().getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, cv);
                    } catch (Exception e) {
                        Z7Logger.w(TAG, "Failed to insert setting telling to show ungrouped contacts", e);
                    }
                    
                    if (state == 1) {
                        holdServerUpdateContactsService(false);
                    }
                    break;
                    }
                }

                if (isJustEnabled) {
                    // Calendar data is cleared or contacts are wiped before the handlers are built
                    // below; clearing calendar data needs an existing handler and does nothing
                    // without one.
                    switch (contentId) {
                    case 257:
                        clearCalendarDataOnServiceEnable();
                        break;
                    case 258:
                        m_context.getContactManager().wipeout(this);
                        break;
                    }
                    
                    switch (contentId) {
					case 256:
					case 257:
					case 258:
					case 282:
					case 283:
					case 284:{
						initDataStoreAndSyncHandler(contentId);
						break;
					}
					default: break;
					}
                	
                    // For a newly enabled IM service, presence is set to 6 when the
                    // invisible-sign-in preference is on and to 1 otherwise, and then the
                    // operation mode is set. The cast assumes the cache holds an IM client service
                    // for 283.
                    switch (contentId) {
                    case 283:
                        Z7DBSharedPreferences sp = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(
                                m_context.getContext(), m_id, getClientId());
                        boolean isInvisibleSignin = sp.getBoolean(ImServiceConstants.Z7IMClientSetting.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN.toString(), false);
                        Z7ClientInstantMessagingService service = (Z7ClientInstantMessagingService)m_cache.getClientService(contentId);
                        service.updatePresence((isInvisibleSignin ? 6 : 1), "",
                                2, "", true);
                        service.setOperationMode(2);
                    }
                }

                // Disabling contacts or calendar resets the map, deletes the data, destroys the
                // store and removes the handler, so a later enable counts as freshly enabled.
                if (state == 0 && (contentId == 258
                    || contentId == 257)) {
                    Z7SyncContentHandler sch = getSyncContentHandler(contentId);
                    if (sch != null) {
                        Z7ClientSyncDataStore ds = (Z7ClientSyncDataStore) sch.getDataStore();
                        if (ds != null) {
                            ds.resetMap();
                        }
                    }
                    m_cache.deleteData(contentId, false);
                    m_cache.destroyDataStore(contentId);
                    removeServiceHandler(contentId);
                }

                // Resuming from pause schedules sending of changes queued while the service was
                // paused.
                if (oldState == 4 && state == 1) {
                    Z7SyncContentHandler handler = getSyncContentHandler(contentId);
                    if (handler != null) {
                        handler.getServiceInfo().scheduleSend(true);
                    }
                }

                // A feed account stays connected only while service 282 is not paused and at least
                // one feed is subscribed; otherwise updateConnection(false) disconnects it.
                if (isFeedScope()) {
                    boolean servicePaused = isServiceAvailable((short) 282)
                            && (isServicePaused((short) 282));
                    boolean hasFeeds = Z7ClientFeedSyncDataStore.hasSubscribedFeeds(m_context.getContext());
                    boolean needsConnection = updateConnection(!servicePaused && hasFeeds);
                    Z7Logger.i(TAG, "[Feed]  Needs Connection: " + needsConnection);
                }
                
                // The system data cache is refreshed after every applied state, including ones
                // equal to the old state.
                sdc.updateAccount(this);
                result = Z7Result.Z7_OK;
            }
        }
        return result;
    }

    // Clearing and creating new Precreated calendars
    protected void clearCalendarDataOnServiceEnable() {
        Z7SyncContentHandler sh = getSyncContentHandler((short) 257);
        if (sh != null) {
            Z7ClientCalendarSyncDataStore ds = (Z7ClientCalendarSyncDataStore) sh.getDataStore();
            if (ds != null) {
                ds.deleteDataStore();
                ds.createPrecreatedCalendarIfNeeded();
            }
        }
    }

    /**
     * Sets setting 4 in content context 0 of the contacts service and submits the change.
     */
    protected void holdServerUpdateContactsService(boolean val) {
        // Only the contacts mediator is submitted, so other dirty mediators are not sent by this
        // call.
        getSettingsMediator((short) 258).setValue(0, 4, val, false);

        Vector dirtyMediator = new Vector();
        dirtyMediator.add(getSettingsMediator((short) 258));
        m_context.getTaskExecutor().submitSettingSyncTask(dirtyMediator);
    }

    /**
     * Skips cache setup while no context is bound, and returns null when no syncable store exists.
     * The cast holds for handlers made by the default getSDSyncContentHandler.
     */
    public SDSyncContentHandlerImpl initDataStoreAndSyncHandler(short contentId) {
        if (m_cache != null) {
            m_cache.initializeDataStore(contentId);
        }
        initializeServiceHandler(contentId);
        return (SDSyncContentHandlerImpl) m_syncHandlers.get(contentId);
    }

    /**
     * Records each service as 0, known but disabled. The calendar support check and the forced 1
     * for 284 in setServiceStateInternal still apply.
     */
    public void initializeServices(List<Short> services) {
        if (services != null) {
            for (short contentId : services) {
                setServiceStateInternal(contentId, (short) 0);
            }
        }
    }

    @Override
    public Z7Result processServiceAdvertisement(List serviceList) {
        Z7Logger.d(TAG, "Z7ServiceSetupHandler.processServiceAdvertisement " + serviceList);

        for (Object iter : serviceList) {
            Z7ServiceState s = (Z7ServiceState) iter;
            if (s.getState() != -1) {
                setServiceStateInternal(s.getContentId(), s.getState());
            }
        }

        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result processServiceStateChange(short contentId, short state) {
        return Z7Result.Z7_OK;
    }

    /**
     * Fetched lazily from the connection and kept; synchronized so that two threads do not fetch
     * it twice.
     */
    public synchronized Z7SimpleDataTransferServiceProvider getSimpleDataTransferServiceProvider() {
        if (m_dataServiceProvider == null) {
            m_dataServiceProvider = getConnection().getDataTransferService();
        }
        return m_dataServiceProvider;
    }

    public synchronized boolean isProcessingRelogin() {
        return m_processingRelogin;
    }

    public synchronized void setProcessingRelogin(boolean relogin) {
        this.m_processingRelogin = relogin;
    }

    public int getAccountId() {
        return m_id;
    }

    public String getAccountPw() {
        return m_password;
    }

    public String getPassword() {
        return m_context.decryptPassword(m_password);
    }

    /**
     * Encrypts with the transport settings' private key and stores the bytes as hex; getPassword
     * reverses this through the context.
     */
    public void setPassword(String newPassword) {
        byte[] key = m_context.getTransportSettings().getPrivateKey();
        byte[] encryptedPW = SecurityUtil.encrypt(key, newPassword.getBytes());
        String encrypted = TextUtil.toHex(encryptedPW);

        m_password = encrypted;
    }

    public void flushPassword() {
        m_password = "";
    }
    
    /**
     * Reads setting 0/0 of the content-0 mediator; false before core services exist or while the
     * setting has no value.
     */
    public boolean isExclusive() {
        boolean result = false;
        if (m_settingMediator != null) {
            Object value = getSettingsMediator((short) 0).getLatestValue(0, 0,
                    false);

            if (value != null) {
                result = (Boolean) value;
            }

        }
        return result;
    }

    /**
     * Returns true only when the two flags differ, logging which way the change went.
     */
    public boolean setExclusive(boolean isExclusive, boolean oldExclusive, boolean silent) {
        boolean changed = false;

        if (isExclusive != oldExclusive) {
            changed = true;
            if (isExclusive) {
                Z7Logger.d(TAG, "Exclusive account enabled, deleting other accounts");

                SystemDataCache sdc = m_context.getSystemDataCache();

                for (Z7Account account : sdc.getAccounts()) {

                    if (!equals(account)) {
                    }
                }
            } else {
                Z7Logger.d(TAG, "Exclusive account disabled, extra accounts enabled");
            }
        }
        return changed;
    }

    /**
     * Pairs the account once: a second call, or an account of another type, throws. After pairing,
     * the internal service states are pushed to the platform flags and each data store is told
     * about the pairing.
     */
    public void setAMaccount(Account account) {
        if (m_accountManagerName != null) {
            throw new RuntimeException("AM account already set!");
        }
        if (!account.type.equals(m_accountManagerType)) {
            throw new RuntimeException("Expected AM account type: " + m_accountManagerType + ", got: " + account.type);
        }

        m_accountManagerName = account.name;
        mAmAccount = account;

        setExternalServiceStatesFromInternalStates();
        notifyDatastoresOfAccountPaired();
    }

    private void notifyDatastoresOfAccountPaired() {
        for (Z7SyncContentHandler syncContentHandler : getSyncContentHandlers()) {
            Z7ClientSyncDataStore dataStore = (Z7ClientSyncDataStore) syncContentHandler.getDataStore();
            dataStore.onAccountPairedWithAccountManager(mAmAccount);
        }
    }

    /**
     * Besides state 1, an enabled calendar requires that the system cache, when present, still
     * lists this account id.
     */
    public final boolean isCalendarEnabled() {
        boolean enabled = getServiceState((short) 257) == 1;
        if (enabled) {
            SystemDataCache sdc = m_context.getSystemDataCache();
            enabled = (sdc == null || (sdc.getAccountById(m_id) != null));
        }
        return enabled;
    }
    
    public void pruneOldItems() {
        pruneOldItems(-1);
    }

    public void pruneOldItems(final int maxAge) {
        if (m_cache != null) {
            m_cache.pruneStores(maxAge);
        }
    }

    @Override
    public void settingsPacketReceived() {
        Z7Logger.w(TAG, "setting packet received.");
    }

    /**
     * Writes the count to the provider row first and then to the in-memory copy, so later reads
     * use the new value without a query.
     */
    public void setDataStoreChangeCount(int contentId, int dataStoreChangeCount) {
        ContentResolver cr = m_context.getContext().getContentResolver();

        ContentValues cv = new ContentValues();
        cv.put("datastore_count", dataStoreChangeCount);
        cr.update(Z7Content.ServiceInfo.CONTENT_URI, cv, "account_id = " + m_id + " AND "
                + "content_id = " + contentId, null);

        m_dataStoreChangeCount.put(contentId, dataStoreChangeCount);
    }

    public void increaseDataStoreChangeCount(int contentId) {
        // Goes through getDataStoreChangeCount, so the first call may load the value from the
        // provider. Example: a stored 4 with nothing cached writes 5.
        setDataStoreChangeCount(contentId, getDataStoreChangeCount(contentId) + 1);
    }

    /**
     * Uses the cached value when present. Otherwise it queries the ServiceInfo row and accepts the
     * result only when exactly one row comes back; any other outcome gives 0 with a warning. The
     * result, fallback 0 included, is cached.
     */
    public int getDataStoreChangeCount(int contentId) {
        int ret;
        Integer changeCountInMemory = m_dataStoreChangeCount.get(contentId);
        if (changeCountInMemory != null)
            ret = changeCountInMemory;
        else {
            ret = 0;
            Cursor c = m_context.getContext().getContentResolver().query(Z7Content.ServiceInfo.CONTENT_URI,
                    new String[] { "datastore_count" },
                    "account_id=" + m_id + " AND " + "content_id=" + contentId, null,
                    "account_id ASC");
            try {
                if (c != null && c.getCount() == 1 && c.moveToFirst()) {
                    ret = c.getInt(0);
                } else
                    Z7Logger.w(TAG, "getDataStoreChangeCount " + contentId + " for acc " + m_name + "(" + m_id + ") returned "
                            + (c == null ? "null" : c.getCount()) + " results");
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            m_dataStoreChangeCount.put(contentId, ret);
        }

        return ret;
    }

    /**
     * Reads the address from the connection and pushes it to the mediator, the data transfer
     * provider and each handler's destination; null parts are skipped.
     */
    private void updateEndpointAddressesInsideServices() {
        Z7TransportAddress address = getConnection().getAddress();

        Z7ClientSettingsMediator localMediator = getLocalMediator();
        if (localMediator != null) {
            localMediator.setPeerAddress(address);
        }

        Z7SimpleDataTransferServiceProvider provider = getSimpleDataTransferServiceProvider();
        if (provider != null) {
            provider.updateCompletePeerAddress(address);
        }
        for (Z7SyncContentHandler h : getSyncContentHandlers()) {
            h.getServiceInfo().setDestinationAddress(address);
        }
    }



	/**
	 * Chooses a storage backend per content id from the account's preferences; 281 and 284 share
	 * the unsynchronized configuration, and unknown ids get a null handler. The mail handler also
	 * updates the account email when a setting value with property 3 changes. The handler is
	 * committed before being returned.
	 */
	public SDServiceSettingsStorageHandler createSettingsStorageHandler(final short contentId) {
        Z7DBSharedPreferences dbSP = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_id, m_clientId);
		
        SynchronizedConfiguration config = null;
        
        switch (contentId) {
			case 0: {
				config = new ANClientSettingsStorage(dbSP);
				break;
			}
			case 257:
				config = new SDCalendarSettingsStorage(dbSP);
				break;
			case 258:
				config = new SDContactSettingsStorage(dbSP);
				break;
			case 281:
			case 284:
				config = NotSynchronizedConfiguration.instance;
				break;
			case 256:
				config = new SDMailSettingsStorage(dbSP);
				break;
			case 283:
				config = new SDIMSettingsStorage(dbSP);
				break;
			case 282:
				config = new SDFeedSettingsStorage(dbSP);
				break;
			default:
        }

        SDServiceSettingsStorageHandler handler = null;
        if (config != null) {
			handler = new SDServiceSettingsStorageHandler(config);
			if (contentId == 256) {
			    handler.addListener(new SDSettingChangeListener() {
			        @Override
					public void settingChanged(Z7Setting oldSetting, Z7Setting newSetting) {
			            Z7Logger.v(TAG, "settingChanged. old:" + oldSetting + ", new:" + newSetting);
			            if (newSetting instanceof Z7SettingValue && newSetting.getProperty() == 3) {
			                setEmail((String)((Z7SettingValue)newSetting).getValue());
			            }
					}
			    });
			}
			handler.commit();
		}

		return handler;
	}
	
	/**
	 * A feature counts only when both the client list and the connector list contain it.
	 */
	public boolean isExtraFeatureAvailable(String feature, short contentId) {
		Z7Logger.v(TAG, "Checking extra feature '" + feature + "' availability for content " + contentId);
		return isExtraFeatureAvailableOnClient(feature, contentId) && isExtraFeatureAvailableOnConnector(feature, contentId);
	}    

	/**
	 * Reads the connector feature list from the setting id mapped for the content id; returns
	 * false when no mediator exists or the list is unset.
	 */
	public boolean isExtraFeatureAvailableOnConnector(String feature, short contentId) {
		Z7SettingsMediator mediator = getSettingsMediator(contentId);
		
		if (mediator == null) {
			Z7Logger.v(TAG, "... Settings mediator not found for " + contentId + " -> false");
			return false;
		}
		
		ArrayList<String> connectorFeatures = (ArrayList<String>) mediator.getLatestValue(getContentContextId(contentId), getConnectorExtraFeatureSettingId(contentId), false);
		Z7Logger.d(TAG, "Supported connector features: " + connectorFeatures);
		return  connectorFeatures == null ? false: connectorFeatures.contains(feature);
	}	

	public boolean isExtraFeatureAvailableOnClient(String feature, short contentId) {
		Z7SettingsMediator mediator = getSettingsMediator(contentId);
		
		if (mediator == null) {
			Z7Logger.v(TAG, "... Settings mediator not found for " + contentId + " -> false");
			return false;
		}
		
		ArrayList<String> clientFeatures = (ArrayList<String>) mediator.getLatestValue(getContentContextId(contentId), getClientExtraFeatureSettingId(contentId), false);
		Z7Logger.d(TAG, "Supported client features: " + clientFeatures);
		return  clientFeatures == null ? false: clientFeatures.contains(feature);
	}	

	/**
	 * Adds the feature to the connector list at context 0 only when it is missing, creating the
	 * list if unset; only the local value changes.
	 */
	public void addExtraFeatureToConnectorLocally(String feature, short contentId) {
		Z7SettingsMediator mediator = getSettingsMediator(contentId);
		
		if (mediator == null) {
			Z7Logger.v(TAG, "... Settings mediator not found for " + contentId);
			return;
		}

		int conncetorExtraFeatureSettingId = getConnectorExtraFeatureSettingId(contentId);
		ArrayList<String> features =  (ArrayList<String>)mediator.getLatestValue(getContentContextId(contentId), conncetorExtraFeatureSettingId, false);			
		
		if (features == null) {
			features = new ArrayList<String>();
		}
		
		if (!features.contains(feature)) {
			features.add(feature);
			mediator.setLocalValue(0, conncetorExtraFeatureSettingId, features, false);
		}
	}

	/**
	 * Returns 0 for every content id.
	 */
	private int getContentContextId(short contentId) {
		int contentContextId;
		switch (contentId) {
		default:
			contentContextId = 0;
		}
		return contentContextId;
	}

	/**
	 * Connector feature setting ids: 256 maps to 16, 257 to 8, 258 to 9 and anything else to -1.
	 */
	private int getConnectorExtraFeatureSettingId(short contentId) {
		int settingId;
		switch (contentId) {
		case 256:
			settingId = 16;
			break;
		case 257:
			settingId = 8;
			break;
		case 258:
			settingId = 9;
			break;
		default:
			settingId = -1;
		}
		return settingId;
	}

	/**
	 * Client feature setting ids: 256 maps to 17, 257 to 9, 258 to 10 and anything else to -1.
	 */
	private int getClientExtraFeatureSettingId(short contentId) {
		int settingId;
		switch (contentId) {
		case 256:
			settingId = 17;
			break;
		case 257:
			settingId = 9;
			break;
		case 258:
			settingId = 10;
			break;
		default:
			settingId = -1;
		}
		return settingId;
	}

	/**
	 * Created with the object, before the context exists; initWithContext calls its init and
	 * registerPreferenceListener attaches it.
	 */
	private MailMaxAgeChangeListener mailMaxAgeChangeListener = new MailMaxAgeChangeListener();

	private LowPriorityChangesConfiguration mLPconfig;

    private Z7UidGenerator mUidGenerator;

    private TaskQueue mTaskQueue;

    private ReportFactory mReportFactory;

    protected AccountDataCache m_cache;

    protected AttachmentDownloader mAttachmentDownloader;
    
    /**
     * Format: a version byte 1, an int count, then a short content id and a state byte per entry.
     * Example: two services give 1 + 4 + 2 × 3 = 11 bytes. Returns null if writing fails.
     */
    public byte[] getSerializedServiceStates() {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            dos.writeByte(1);
            dos.writeInt(m_serviceStates.size());
            for (short contentId : m_serviceStates.keySet()) {
                dos.writeShort(contentId);
                dos.writeByte(m_serviceStates.get(contentId).getState());
            }
            
            bytes = baos.toByteArray();
        } catch (Exception e) {
            Z7Logger.e(TAG, "Failed to serialize service states", e);
        }
        return bytes;
    }
    
    /**
     * The map is cleared before reading, so truncated data leaves only the entries read before the
     * failure. The version byte is read and ignored.
     */
    public void createServiceStates(final byte[] serializedData) {
        try {
            m_serviceStates.clear();
            
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(serializedData));
            dis.readByte(); // ignored for now
            final int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                short contentId = dis.readShort();
                byte state = dis.readByte();
                
                m_serviceStates.put(contentId, new Z7ServiceState(contentId, state));
            }
            
        } catch (Exception e) {
            Z7Logger.e(TAG, "Failed to deserialize service states", e);
        }
    }
    
    /**
     * Returns true whenever the name differed, even when the provider updated no row; the info
     * broadcast needs a row to have been updated.
     */
    public boolean setNickname(String newName) {
        if (m_name != null && m_name.equals(newName)) {
            return false;
        }

        m_name = newName;
        ContentValues values = new ContentValues();
        values.put("name", newName);

        int result = m_context.getContext().getContentResolver().update(Z7Content.Accounts.CONTENT_URI, values, "account_id=" + m_id, null);
        Z7Logger.i(TAG, "nickname updated for account " + m_id + " with result:" + result);

        if (result > 0) {
            broadcastInfoUpdated();
        }

        return true;
    }
    
    public void onDestroy() {
        if (m_cache != null) {
            m_cache.onDestroy();
        }
    }
    
    /**
     * Unlike onDestroy, this deletes all stored data and destroys the data stores before releasing
     * the cache.
     */
    public void deleteAccountData() {
        if (m_cache != null) {
            m_cache.deleteAllData();
            m_cache.destroyDataStores();
            m_cache.onDestroy();
        }
    }
    
    /**
     * Disconnects the endpoint before removing the account from the system cache.
     */
    public void finalizeAccountRemoval() {
        getEndpointState().disconnect(true);
        m_context.getSystemDataCache().deleteAccount(this);
    }

    public boolean isPaused() {
        return (m_nOnlineState == Z7AccountOnlineState.Z7_ACCOUNT_PAUSED);
    }
    
    /**
     * An account counts as valid in every status except removal (5).
     */
    public boolean isValid() {
        return m_accountStatus != 5;
    }
    
    /**
     * Emails without a sync map item are deleted locally only. Emails with one are moved locally
     * to special folder 3 and reported, then recorded as deletions in a single sync transaction.
     * The transaction is ended in finally, so it closes even if recording fails.
     */
    public void deleteEmails(List<Z7EmailId> emails) {

        AccountDataCache adc = getCache();
        Z7ClientMailSyncDataStore syncDataStore = ((Z7ClientMailSyncDataStore) adc.getDataStore((short) 256));

        Z7SyncContentHandler syncContentHandler = getSyncContentHandler((short) 256);

        List<Z7EmailId> syncedEmails = new ArrayList<Z7EmailId>();
        List<Z7EmailId> orphanedEmails = new ArrayList<Z7EmailId>();
        Map<Z7EmailId, Z7SyncMapItem> syncItems = new HashMap<Z7EmailId, Z7SyncMapItem>();

        Iterator<Z7EmailId> emailIterator = emails.iterator();
        while(emailIterator.hasNext())
        {
            Z7EmailId email = emailIterator.next();

            Z7SyncMapItem syncMapItem = syncDataStore.getMapItem(email); // returns null if there is no map item match

            if (syncMapItem != null) {
                syncItems.put(email, syncMapItem);
                syncedEmails.add(email);
            } else {
                orphanedEmails.add(email);               
            }
        }

        Z7Logger.d(TAG, "deleting " + emails.size() + " items, " + syncedEmails.size() + " of which are in sync map");

        if (orphanedEmails.size() > 0) {
            syncDataStore.deleteEmailsLocally(orphanedEmails);
        }


        if (syncedEmails.size() > 0) {
            List<Z7EmailId> moved = syncDataStore.moveEmailsLocallyToSpecialFolder(syncedEmails, 3);
            broadcastDeleteNotification(moved);

            Z7Logger.d(TAG, "Starting sync transaction to delete emails");
            syncContentHandler.beginSyncTransaction(syncedEmails.size());
            try
            {
                emailIterator = syncedEmails.iterator();
                while(emailIterator.hasNext())
                {
                    Z7EmailId email = emailIterator.next();
                    adc.itemDeleted(syncItems.get(email));
                }
            }
            finally
            {
                syncContentHandler.endSyncTransaction();
                Z7Logger.d(TAG, "Ending sync transaction to delete emails");
            }
        }
    }

    /**
     * Broadcasts a removal notification for each email moved to trash.
     */
    private void broadcastDeleteNotification(List<Z7EmailId> moved) {
        // Sends one broadcast per moved email, carrying the account id under two keys and the
        // message id narrowed to int.
        for (Z7EmailId email : moved) {
            Intent intent = new Intent("com.valrevio.Z7.EMAIL_REMOVED");
            intent.putExtra("account_id", m_id);
            intent.putExtra("account_id_int", m_id);
            intent.putExtra("message_id", (int) email.getId());
            m_context.getEventBroadcaster().broadcastEvent(intent, m_clientId);
        }
    }
    
    /**
     * Updates the local read flags first, then records one change per email in a single sync
     * transaction. Each change key takes the negated flag, the folder and a read-receipt request.
     * Emails without a map item are logged and skipped.
     */
    public void markItemsRead(List<Z7EmailId> emails, boolean isRead)
    {
        AccountDataCache adc = getCache();
        Z7ClientMailSyncDataStore syncDataStore = ((Z7ClientMailSyncDataStore) adc.getDataStore((short) 256));
        Z7SyncContentHandler syncContentHandler = getSyncContentHandler((short) 256);
        syncDataStore.markEmailsReadLocally(emails, isRead);

        Z7Logger.d(TAG, "Starting sync transaction to mark emails read/unread");
        syncContentHandler.beginSyncTransaction(emails.size());
        try
        {
            Iterator<Z7EmailId> emailIterator = emails.iterator();
            while(emailIterator.hasNext())
            {
                Z7EmailId email = emailIterator.next();
                Z7SyncMapItem syncMapItem = syncDataStore.getMapItem(new SDSyncItemIdentifier((int)email.getId(), email.getFolderId(), -1, (short) 256, email.getAccountId()));

                if (syncMapItem == null)
                {
                    Z7Logger.e(TAG, "Failed to get sync map item for item " + email);
                    continue;
                }

                Z7ClientMailChangeKey changeKey = new Z7ClientMailChangeKey(!isRead, email.getFolderId());
                changeKey.m_sendReadReceipt = true;

                adc.itemChanged(syncMapItem, changeKey);
            }
        }
        finally
        {
            syncContentHandler.endSyncTransaction();
            Z7Logger.d(TAG, "Ending sync transaction to mark emails read/unread");
        }
    }
    
    public void setLoginParameters(Bundle params) {
        m_loginParameters = params;
        // Takes the certificate flag from the parameters; a bundle without that key sets it to
        // false.
        m_doCerts = params.getBoolean("ignore_cert");
    }
    
    public Bundle getLoginParameters() {
        return m_loginParameters;
    }

    public int getClientId() {
        return m_clientId;
    }
    
    /**
     * The provisioning handler submits the task; its return value is passed through unchanged.
     */
    public int login() {
        return m_context.getProvisioningContentHandler().submitLoginTask(this, false);
    }

    public int loginWithReset() {
        return m_context.getProvisioningContentHandler().submitLoginTask(this, true);
    }

    public int logout() {
        return m_context.getProvisioningContentHandler().submitLogoutTask(this);
    }
    
    public void remove() {
        // The removal task is submitted before logout, so removal is queued first.
        m_context.getProvisioningContentHandler().submitRemoveAccountTask(this);
        logout();        
    }
    
    public void refresh() {
        // Submits a refresh task with connection mode 3 and no core task listener.
        SDTask task = new SDTask(SDTask.Type.REFRESH_DATA, this);
        task.setCoreTaskListener(null);
        task.setConnectionMode(3);
        m_context.getTaskManager().submitTask(task);
    }
    
    public ClientContext getServiceContext() {
        return m_context;
    }
    
    public AttachmentDownloader getAttachmentDownloader() {
        if (mAttachmentDownloader == null) {
            mAttachmentDownloader = new Z7AttachmentDownloaderImpl(this);
        }
        return mAttachmentDownloader;
    }
    
    /**
     * Without a report handler it returns the shared factory built with a null handler and caches
     * nothing, so a handler that appears later is still picked up.
     */
    public ReportFactory getReportFactory() {
        if (mReportFactory == null) {
            IReportHandler reportHandler = getReportHandler();
            if (reportHandler == null) {
                return sNullReportFactory;
            }
            
            mReportFactory = new ReportFactory(reportHandler);
        }
        return mReportFactory;
    }

    private static final ReportFactory sNullReportFactory = new ReportFactory(null);

    protected IReportHandler getReportHandler() {
        return null;
    }
    
    public void updateProfile() {
        SDTask task = new SDTask(SDTask.Type.SEND_UPDATE_PROFILE, this);
        task.setConnectionMode(3);
        m_context.getTaskManager().submitTask(task);
    }
    
    /**
     * For each folder, resolves its sync id through the calendar sync map and skips folders not
     * found there. The new mode is compared with is_synced in the provider; on a difference,
     * setting 5 is set at the sync id and the row updated. One sync task is submitted if anything
     * changed. Example: stored true, new false writes false.
     */
    public void updateCalendarFolderSyncMode(Map<Z7CalendarFolderIdentifier, Boolean> newFolderSyncModes, boolean updateSubscriptions) {

        Z7SettingsMediator m = getSettingsMediator((short) 257);
        Map<Integer,Boolean> currentSyncModes = getRemoteCalendarSyncModes();
        
        boolean needCommit = false;
        for(Z7CalendarFolderIdentifier id : newFolderSyncModes.keySet()) {
            int[] pOutItemId = new int[1];
            
            if(Z7Result.Z7_FAILED(getSyncContentHandler((short) 257).getSyncMap().getSyncIdFromNativeId(id, pOutItemId))) {
                Z7Logger.w(TAG, "Couldn't update calendar sync mode for " + id + "; not found in sync map");
                continue;
            }
            
            int folderSyncId = pOutItemId[0];
            Boolean newMode = newFolderSyncModes.get(id);
            Boolean oldMode = currentSyncModes.get(id.getNativeId());
            
            if(!newMode.equals(oldMode)) {
                m.setValue(folderSyncId, 5, newMode, false);
                needCommit = true;
                updateCalendarFolderSyncModeInDb(id.getNativeId(), newMode);
            }
        }
        
   
        if (needCommit) {
             // Call the settings method to send packets
            Vector<Z7SettingsMediator> dirtyMediators = new Vector<Z7SettingsMediator>();
            dirtyMediators.add(m);
            
            getServiceContext().getTaskExecutor().submitSettingSyncTask(dirtyMediators);
        }
    }
    
    private void updateCalendarFolderSyncModeInDb(int nativeId, Boolean newMode) {
        ContentValues values = new ContentValues();
        values.put("is_synced", newMode ? 1 : 0);
        String where = "local_id=" + nativeId + " AND " + "account_id=" + m_id;
        m_context.getContext().getContentResolver().update(Z7Content.CalendarFolders.CONTENT_URI, values, where, null);
        
    }
    
    /**
     * Maps each calendar folder's local_id to its is_synced flag for this account; an empty map
     * results when the query returns no cursor.
     */
    private Map<Integer,Boolean> getRemoteCalendarSyncModes() {
            
        Map<Integer,Boolean> m = new HashMap<Integer,Boolean>();
        String[] projection = new String[] { "local_id", "is_synced" };
        String selection = "account_id=" + m_id;
        
        Cursor c = m_context.getContext().getContentResolver().query(Z7Content.CalendarFolders.CONTENT_URI, projection, selection, null, null);
                
        if (c != null) {  
		    try {
		        while (c.moveToNext()) {
		            int key = c.getInt(c.getColumnIndexOrThrow("local_id"));
		            boolean isSynced = (c.getInt(c.getColumnIndexOrThrow("is_synced")) != 0);
		            m.put(key,  isSynced);
		        }
		    }
		    finally {
		        c.close();
		    }
        }
        

        return m;
    }

    /**
     * Applies each folder's mode, then submits the mail mediator once, even when the map was
     * empty.
     */
    public void updateEmailFolderSyncMode(Map<Integer, Boolean> newFolderSyncModes)
    {
        Set<Integer> keys = newFolderSyncModes.keySet();
        Z7ClientMailSyncDataStore dataStore = ((Z7ClientMailSyncDataStore)getCache().getDataStore((short) 256));
        Z7SettingsMediator mailMediator = getSettingsMediator((short) 256);
        for (Integer folderId : keys)
        {
            updateEmailFolderSyncMode(dataStore, mailMediator, folderId, newFolderSyncModes.get(folderId));
        }

        // Call the settings method to send packets
        Vector<Z7SettingsMediator> dirtyMediators = new Vector<Z7SettingsMediator>();
        dirtyMediators.add(mailMediator);

        getServiceContext().getTaskExecutor().submitSettingSyncTask(dirtyMediators);
    }

    /**
     * Uses the folder's special id when non-zero, otherwise its sync map item id; a folder without
     * either is logged and left untouched. Disabling sync prunes the folder in the handler and
     * deletes its emails from the provider before kept_in_sync is written.
     */
    private void updateEmailFolderSyncMode(Z7ClientMailSyncDataStore ds, Z7SettingsMediator mediator, int folderId, Boolean enableSync)
    {
        int syncId = ds.getSpecialId(folderId);

        if (syncId == 0)
        {
            Z7SyncMapItem mapItem = ds.getMapItem(new Z7MailFolderIdentifier(folderId, syncId));
            if (mapItem == null)
            {
                Z7Logger.e(TAG, "Failed to fetch sync map item for folder " + folderId);
                return;
            }
            syncId = mapItem.getItemId();
        }


        mediator.setValue(syncId, 5, enableSync, false);

        if (!enableSync)
        {
            SDSyncContentHandlerImpl handler = (SDSyncContentHandlerImpl) getSyncContentHandler((short) 256);

            Z7Result result = handler.folderPruned(new Z7MailFolderIdentifier(folderId, syncId), (short) 3);
            Z7Logger.d(TAG, "Pruning folder returned " + result);
            int rowsDeleted = m_context.getContext().getContentResolver().delete(Z7Content.Emails.CONTENT_URI, "account_id=" + getAccountId() + " AND " + "folder_id=" + folderId, null);
            Z7Logger.i(TAG, "Removed " + rowsDeleted + " emails from folder " + folderId + " that is no longer synced");
        }
        ContentValues values = new ContentValues(1);
        values.put("kept_in_sync", enableSync);
        m_context.getContext().getContentResolver().update(Z7Content.Folders.CONTENT_URI, values, "account_id=" + getAccountId() + " AND " + "_id=" + folderId, null);
    }

    /**
     * First registration records the services as disabled, activates them, notifies an account
     * creator, builds handler 284 for push scope, sets status 2 and connects. A relogin clears the
     * relogin flag, sets status 3 and marks the endpoint up, so pending data is sent by whichever
     * call completes the pair. Both paths then add the account features.
     */
    public void finalizeLoginProcess(ResponseListener relayLoginListener, List<Short> services, IntArrayMap serviceParameters, boolean isFirstRegistration) {
        if (isFirstRegistration) {
            initializeServices(services);
            queryServiceActivations(services, serviceParameters);
            
            if (relayLoginListener instanceof Z7ClientAccountCreator) {
                ((Z7ClientAccountCreator)relayLoginListener).accountCreated(m_id);
            }
            
            if (isPushNotificationScope()) {
            	initDataStoreAndSyncHandler((short) 284);
            }

            setStatus((byte) 2);
            
            getEndpointState().connect();
        } else {
            setProcessingRelogin(false);
            setStatus((byte) 3);
            setEndpointStatus((byte) 1);
            if (relayLoginListener != null) {
                relayLoginListener.proceed(5, true);
            }
        }
        
        initAccountFeatures();
    }

    protected void initAccountFeatures() {
        addHtmlFeature();
    }

    protected final void addHtmlFeature() {
        Z7DBSharedPreferences prefs = Z7DBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_id);
        new EmailFeatureSettings(m_logoId, new SharedPreferencesConfiguration(prefs)).addSupportedFeature("html");
	}

	/**
     * Registers the account and activates the services received at login.
     */
    private synchronized void queryServiceActivations(final List<Short> serviceList, final IntArrayMap serviceParameters) {
        // Moves the activatable ids out of the caller's list, so the list passed in is changed.
        // 284 is removed without activation. Core services start before activateServices because
        // that method uses the mediator directly, and the final getCache initializes the cache.
        List<Short> m_toBeActivatedServices = new ArrayList<Short>();
  
        Z7Logger.d(TAG, "services:" + serviceList + " parameters:" + serviceParameters);

        if (serviceList.contains((short) 261)) {
            m_toBeActivatedServices.add((short) 261);
            serviceList.remove(Short.valueOf((short) 261));
        }

        if (serviceList.contains((short) 256)) {
            m_toBeActivatedServices.add((short) 256);
            serviceList.remove(Short.valueOf((short) 256));
        }

        if (serviceList.contains((short) 281)) {
            m_toBeActivatedServices.add((short) 281);
            serviceList.remove(Short.valueOf((short) 281));
        }
        
        if (serviceList.contains((short) 283)) {
            m_toBeActivatedServices.add((short) 283);
            serviceList.remove(Short.valueOf((short) 283));
        }

        if (serviceList.contains((short) 282)) {
        	m_toBeActivatedServices.add((short) 282);
        	serviceList.remove(Short.valueOf((short) 282));
        }

        if (serviceList.contains((short) 292)) {
            m_toBeActivatedServices.add((short) 292);
            serviceList.remove(Short.valueOf((short) 292));
        }

        if (serviceList.contains((short) 284)) {
            serviceList.remove(Short.valueOf((short) 284));
        }



        List<Short> m_availableServices = serviceList;

        if (serviceParameters != null) {
            for (Short s : m_availableServices) {
                final short sValue = s.shortValue();
                if (serviceParameters.containsKey(sValue)) {
                    IntArrayMap params = serviceParameters.getIntArrayMap(sValue);
                    if (params.containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CONFIG_STORE_PWD_ON_DEVICE)) {
                        // The last examined service with the parameter decides the flag unless a
                        // true value stops the loop. Example: first service false, second true
                        // gives true.
                        m_needsPasswordSave = params.getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_CONFIG_STORE_PWD_ON_DEVICE, false);
                        if (m_needsPasswordSave) {
                            break;
                        }
                    }
                }
            }
        }
        
        Z7Logger.d(TAG, "Moving to service queries");
        
        m_context.getSystemDataCache().addAccount(this);

        initCoreServices();
        
        if (isPushNotificationScope()) {
        	Z7Logger.i(TAG, "No Activation Required for Ping.");
        } else {
        	activateServices(m_toBeActivatedServices);
        }
        
        getCache();

        Z7Logger.v(TAG, "Login done");
    }

    public void notifyLoginProcessFinished(boolean isSuccessful) {
        // Sends the login result with the success flag stored under "obj".
        Bundle obtain = m_callbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_LOGIN_RESULT.getEventId(), m_id);
        obtain.putBoolean("obj", isSuccessful);
        m_callbackHandler.dispatchCallback(obtain, m_clientId);
    }

    /**
     * Created once from the device hardware id and reused.
     */
    public UidGenerator getUidGenerator() {
        if (mUidGenerator == null) {
            mUidGenerator = new Z7UidGenerator(m_context.getTelephonyInformation().getHardwareId());
        }
        return mUidGenerator;
    }

    public Z7FolderSettings getFolderSettings() {
        // Builds a new settings view over the account preferences on each call.
        Configuration config = new SharedPreferencesConfiguration(Z7DBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_id));
        return new FilteredFolderSettings(m_logoId, config);
    }
    
    public LegacyTaskExecutor getTaskExecutor() {
        return m_context.getTaskExecutor();
    }
    
    public ConnectionListener getEndpointStateConnectionListener() {
        // Connect and disconnect both refresh the stored online state and notify clients.
        ConnectionListener listener = new ConnectionListener() {
            @Override
            public void onDisconnect() {
                updateOnlineState();

            }
            
            @Override
            public void onConnect() {
                updateOnlineState();
            }
        };
        return listener;
    }

    /**
     * Writes status2 (1 while the endpoint is online) under runAsSelf, then sends the
     * status-details callback and the status broadcast.
     */
    protected void updateOnlineState() {
        
        ClientConfigurationManager.runAsSelf(new Runnable() {
            
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("status2", isPushEnabled() ? 1 : 0);
                m_context.getContext().getContentResolver().update(Z7Content.Accounts.CONTENT_URI, values, "account_id=" + m_id, null);               
            }
        });
            
        CallbackHandler callbackHandler = m_context.getCallbackHandler();
        Z7ServiceCallback callback = new Z7ServiceCallback<Integer>(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ACCOUNT_STATUS_DETAILS_CHANGED, m_id);
        callbackHandler.dispatchCallback(callback, getClientId());

        broadcastStatusUpdated();
    }

    /**
     * Remembers the previous truncation time so that onPreferredTruncationTimeChanged receives
     * both the old and the new value. The missing preference, or a missing context, reads as
     * Integer.MAX_VALUE.
     */
    private final class MailMaxAgeChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        protected Integer mOldValue = Integer.MAX_VALUE;
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("pref_truc_time".equals(key)) {
                final int newValue = getValue();
                onPreferredTruncationTimeChanged(mOldValue, newValue);
                mOldValue = newValue;
            }
        }
        
        public void init() {
            mOldValue = getValue();
        }
        
        private int getValue() {
            return m_context != null ?
                    Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_id, m_clientId).getInt("pref_truc_time", Integer.MAX_VALUE)
                    : Integer.MAX_VALUE;
        }
    }
        
    public ContentValues createMeetingResponse(final int folderId, final int messageId, final int action, final String subject) {
        return createMeetingResponse(folderId, messageId, action, subject, 1);
    }
    
    /**
     * Returns null without a mail store. The subject is the given prefix followed by the request
     * subject, with null read as empty. The meeting data and appointment get the action as their
     * status, so the stored request object is changed too. If encoding fails, the "bb" value is
     * left out.
     */
    protected final ContentValues createMeetingResponse(final int folderId, final int messageId, final int action, final String subject, int messageAction) {
        Z7ClientMailSyncDataStore ds = (Z7ClientMailSyncDataStore) getCache().getClientService((short) 256);
        if (ds == null) {
            return null;
        }
        
        Z7EmailData meetingRequest = ds.getMail(messageId);
        Z7MeetingRequestData meetingData = meetingRequest.getMeetingRequest();
        
        ContentValues cv = new ContentValues();
        String subjectString = "";
        subjectString = subject == null ? subjectString : subject;
        String strRequest = meetingRequest.getSubject();
        String meetingSubject = "";
        meetingSubject = strRequest == null ? meetingSubject : strRequest; 
        subjectString += meetingSubject;
     
        cv.put("subject", subjectString);
        cv.put("org_action", messageAction);
        cv.put("org_id", messageId);
        cv.put("_to", meetingRequest.getSender());
        cv.put("meet_state", 1);

        meetingData.setStatus(action);
        
        IntArrayMap blob = new IntArrayMap();
        Z7Appointment appointment = meetingData.getAppointment();
        appointment.setMeetingStatus(action);
        blob.put(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_MEETING_DATA, appointment);
        
        try {
            cv.put("bb", Marshaller.encode(blob));
        } catch (Exception e) {
            Z7Logger.e(TAG, "serialize failed,", e);
        }
        
        cv.put("account_id", getAccountId());
        cv.put("folder_id", folderId);
        return cv;
    }
    
    /**
     * Adds the id only when it is absent and saves the whole list again, joined with commas.
     */
    public  void setServiceReenablePending(final short serviceContentId){
    	List<Short> services = getServicesPendingReenable();
    	if (services.contains(serviceContentId)) {
    		return;
    	}
    	services.add(serviceContentId);
    	saveServicesPendingReenable(services);
    }
    
    /**
     * Removes the id by value, since Short.valueOf selects remove(Object) and not the index
     * overload.
     */
    public void removePendingReenableService(final short serviceContentId){
    	List<Short> services = getServicesPendingReenable();
    	if (!services.contains(serviceContentId)) {
    		return;
    	}
    	services.remove(Short.valueOf(serviceContentId));
    	saveServicesPendingReenable(services);
    }
    
    public boolean isServicePendingReenable(final short service) {
    	List<Short> servicesPendingReenable = getServicesPendingReenable();
    	return servicesPendingReenable.contains(service);
    }
    
    /**
     * Parses the comma-joined preference; pieces that are not numbers are skipped, so an unset
     * preference gives an empty list.
     */
    public List<Short> getServicesPendingReenable() {
        List<String> serviceNames = Arrays.asList(Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_id, m_clientId)
                .getString(KEY_SERVICES_PENDING_REENABLE, "").split(","));
        List<Short> services = new ArrayList<Short>();
        for (String serviceName : serviceNames) {
            try {
                services.add(Short.parseShort(serviceName));
            } catch (NumberFormatException e) {}
        }
        return services;
    }
    
    private void saveServicesPendingReenable(List<Short> services){
    	Z7DBSharedPreferences dbSP = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_id, m_clientId);
    	String joined = TextUtils.join(",", services.toArray(new Short[services.size()]));
    	dbSP.edit().putString(KEY_SERVICES_PENDING_REENABLE, joined).commit();
    }
    
    /**
     * Only calendar (257) reacts: after a sync while re-enable is pending, the flag is cleared and
     * all calendar settings are resent in one sync task.
     */
    public void syncDone(short contentId) {
    	if (isServicePendingReenable(contentId) && contentId == 257) {
    		removePendingReenableService(contentId);
            
            // send all calendar settings.
            getLocalMediator().sendAllSettings(contentId);

            // Call the settings method to send packets
            Vector v = new Vector();
            v.add(getLocalMediator());
            m_context.getTaskExecutor().submitSettingSyncTask(v);
    	}
    }

    /**
     * Push counts as enabled exactly while the endpoint state is online.
     */
    public boolean isPushEnabled() {
        return getEndpointState().isOnline();
    }
    
    public EndpointConnectionFactory.EndpointType getEndpointConnectionType() {
    	return EndpointConnectionFactory.EndpointType.CONNECTED;
    }
    
    public boolean supportsSeparateMailBodyUpload() {
        return true;
    }

    public Z7ClientConnectionManager getZ7ConnectionManager() {
        return m_context.getConnectionManager();
    }
    
    /**
     * The same queue is returned for every task type.
     */
    public TaskQueue getTaskQueue(SDTask.Type type) {
        return mTaskQueue;
    }
    
    /**
     * A truncation change submits a prune task with connection mode 0; the old and new values are
     * not passed on.
     */
    protected void onPreferredTruncationTimeChanged(int oldValue, int newValue) {
        SDTask task = new SDTask(SDTask.Type.PRUNE_DATA, this);
        task.setConnectionMode(0);
        m_context.getTaskManager().submitTask(task);
    }
    
    /**
     * Both listeners are held in fields, so unregisterPreferenceListener can remove the same
     * instances when the account is removed.
     */
    private void registerPreferenceListener() {
        Z7DBSharedPreferences dbSP = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_id, m_clientId);
        dbSP.registerOnSharedPreferenceChangeListener(mailMaxAgeChangeListener);
        dbSP.registerOnSharedPreferenceChangeListener(autosyncSettingsChangeListener);
    }

    private void unregisterPreferenceListener() {
        Z7DBSharedPreferences dbSP = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_id, m_clientId);
        dbSP.unregisterOnSharedPreferenceChangeListener(mailMaxAgeChangeListener);
        dbSP.unregisterOnSharedPreferenceChangeListener(autosyncSettingsChangeListener);
    }
    
    /**
     * Unregisters the preference listeners of this account.
     */
    public void onAccountRemoved() {
        unregisterPreferenceListener();
    }
    
    /**
     * When an autosync key changes, sends the broadcast with a key made from the account and
     * client ids and the fixed delay.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener autosyncSettingsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (PreferenceConstants.EmailAccountPreferences.AUTOSYNC_KEYS.contains(key)) {
                Z7Logger.v("AutosyncSettingsChangeListener", "Account auto sync setting (" + key
                        + ") changed -> sending broadcast: com.valrevio.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED");
                Intent intent = new Intent("com.valrevio.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED");
                intent.putExtra("account_id", m_id);
                m_context.getEventBroadcaster().broadcastEvent(intent, "com.valrevio.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED" + "_" + m_id + "_" + m_clientId, m_clientId,
                        AUTOSYNC_SETTINGS_CHANGE_NOTIFICATION_DELAY, true);
            }
        }
    };
    
    public ClientContext getClientContext() {
        return m_context;
    }
}
