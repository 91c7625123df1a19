/*
 * Adapts the generic account to an ActiveSync sync session kept by SessionManager under the
 * account id. finishLogin builds the list of services to activate, creates the session and its
 * listeners and ping control on first use, and fills the device info with host, credentials and
 * policy key. It then either schedules an email sync (background) or runs a full account sync
 * (foreground). Service state changes and folder sync flags become ping subscribe and unsubscribe
 * calls and folder sync requests through EasEventHandler. Reconnects, ping timeouts and delayed
 * pings run as inactivity alarms sharing one scheduling helper, with reconnect timing taken from a
 * backoff that also serves as the lock.
 */
package com.pelvitec.mail.service.eas;

import android.content.ContentValues;
import android.os.Build;
import android.os.Bundle;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.f.ValueSupplier;
import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.Z7.service.account.CalendarFolderIdentifier;
import com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.account.MailSyncDataStore;
import com.pelvitec.Z7.service.account.AccountDataCache;
import com.pelvitec.Z7.service.account.SyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.attachment.AttachmentDownloader;
import com.pelvitec.Z7.service.attachment.EasAttachmentDownloader;
import com.pelvitec.Z7.service.eas.ContactsSyncHandler;
import com.pelvitec.Z7.service.eas.dao.DeletedEventFinder;
import com.pelvitec.Z7.service.eas.dao.impl.DeletedEventFinderImpl;
import com.pelvitec.Z7.service.eas.contact.FolderItemMapper;
import com.pelvitec.Z7.service.eas.contact.FolderSerializer;
import com.pelvitec.Z7.service.eas.contact.FolderSync;
import com.pelvitec.Z7.service.eas.ias.IasPingController;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.eas.task.EasLegacyTaskExecutor;
import com.pelvitec.Z7.service.reporting.AccountReportHandler;
import com.pelvitec.Z7.service.reporting.ReportConnectionStrategyFactory;
import com.pelvitec.Z7.service.reporting.SchedulerReportExecutor;
import com.pelvitec.Z7.service.reporting.helpers.types.ReportTypeRegistry;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.service.task.TaskQueue;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.ChangeListener;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.ByteSource;
import com.pelvitec.activesync.SessionManager;
import com.pelvitec.activesync.SyncSession;
import com.pelvitec.activesync.http.SyncContext;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.request.AbstractEasRequest;
import com.pelvitec.eas.contacts.PersonName;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.net.ping.PingControl;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.g.session.ExchangeSession;
import com.pelvitec.g.session.ExchangeSessionImpl;
import com.pelvitec.g.session.callback.CallbackSet;
import com.pelvitec.g.task.ItemType;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.mail.service.eas.ConnectionStateListener;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.connection.ConnectionListener;
import com.pelvitec.connection.MessageForwarder;
import com.pelvitec.connection.ReconnectBackoff;
import com.pelvitec.inactivity.InactivityCallback;
import com.pelvitec.provisioning.ActivityTransport;
import com.pelvitec.provisioning.DeviceInfoMessage;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.report.Consumer;
import com.pelvitec.report.ReportController;
import com.pelvitec.report.protocol.TpReportProtocol;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.ItemOperation;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.MailSyncServiceInfo;
import com.pelvitec.sync.SyncContentHandler;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncService;
import com.pelvitec.sync.SyncDefaults;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Most overrides either delegate to the superclass and then adjust the ActiveSync session, or
 * replace the superclass behavior with a fixed answer.
 */
public class EasAccount extends Z7Account {
    /**
     * Shared by every account instance. Once it turns false, createReportingSource stops
     * consulting preferences and returns only an existing source, which is null for any account
     * that never built one.
     */
    private static boolean reportingEnabled = true;
    /**
     * Task types in this set go to the superclass dispatcher; every other task type goes to this
     * account's own taskQueue. The set is filled in the static initializer.
     */
    private static final Set alwaysOnServices;

    private EasEventHandler syncHandler;
    private com.pelvitec.net.ping.PingListener syncCallback;
    protected boolean started;
    protected boolean pingEnabled = true;
    private ConnectionListener callback;

    /**
     * Serves two roles. It supplies the growing reconnect intervals, and it is the monitor that
     * guards reconnectPending and connectionReady in scheduleReconnect and cancelPendingReconnect.
     */
    final ReconnectBackoff lock = new ReconnectBackoff();
    /**
     * Set by scheduleReconnect and cleared by cancelPendingReconnect. In cancelPendingReconnect it
     * only decides whether the skip is logged.
     */
    boolean reconnectPending = false;

    /**
     * Policy check state: 0 means not yet evaluated, 1 pending (markPolicyPending), 2 compliant
     * and 3 not compliant. Values 2 and 3 are set only by isPolicyCompliant.
     */
    private byte pingState = 0;
    private AccountPreferences settings;
    /**
     * A fixed delay of 480000 ms (480 s), matching the message logged by scheduleDelayedPing. The
     * holders are handed to alarms as value suppliers; the other two get setValue before every
     * schedule call.
     */
    private LongHolder delayedPingDelay = new LongHolder(480000L);
    private LongHolder reconnectDelay = new LongHolder();
    private LongHolder pingTimeoutDelay = new LongHolder();
    /**
     * The sync listener currently registered on the client session. It is kept so finishLogin can
     * remove it before adding a replacement, and processSyncQueue can remove it.
     */
    private ConnectionStateListener listener;

    private CallbackSet pingController;
    private ExchangeSession controller;
    private Consumer reportingSource;

    private LegacyTaskExecutor taskService;
    private TaskQueue taskQueue;
    /**
     * Returned by isConnected. It turns false only when a reconnect interval exceeds 60 s, and
     * true again in cancelPendingReconnect.
     */
    private boolean connectionReady = true;

    /**
     * The three alarms are created on first use by scheduleAlarm and then reused, so each field
     * must be assigned the value scheduleAlarm returns.
     */
    private InactivityCallback delayedPingAlarm;
    private InactivityCallback reconnectAlarm;
    private InactivityCallback pingTimeoutAlarm;

    @Override
    protected Consumer createReportingSource() {
        // The unsynchronized check skips locking once a source exists or reporting is off. The
        // second check under the class-wide lock keeps two threads from each building a reporter
        // for this account.
        if ((reportingSource == null) && reportingEnabled) {
            synchronized (EasAccount.class) {
                if (reportingSource == null) {
                    // re-read the reporting switch from the global preferences
                    reportingEnabled = (1 == PreferencesProvider.forGlobal(getSession().getContext())
                            .getInt("enable_eas_reporting", 1));
                    // if reporting is still enabled - create a new source
                    if (reportingEnabled) {
                        reportingSource = createReporter();
                    }
                }
            }
        }
        return reportingSource;
    }

    /**
     * Builds the reporting chain and returns only the consumer. The controller ties the scheduler,
     * the consumer and a protocol over the relay host connection together, and stays reachable
     * only through what attach registers. The account id is narrowed to a byte, so id 300 is sent
     * as 44.
     */
    private Consumer createReporter() {
        ReportTypeRegistry.registerAll();
        AccountReportHandler consumer = new AccountReportHandler(getSession().getContext(), accountId);
        SchedulerReportExecutor scheduler = new SchedulerReportExecutor(this, getSession().getTaskManager());
        ActivityTransport transport = getSession().getConnectionManager().getRelayHost().getConnection();

        ReportController controller = new ReportController(scheduler,
                new TpReportProtocol(transport, ConnectionContext.maxRetries, (byte) accountId), consumer);
        controller.attach(ReportConnectionStrategyFactory.getInstance(getSession().getConnectionManager()));
        return consumer;
    }

    public EasAccount(ClientContext context, boolean state, int priority, int accountId) {
        super(context, state, priority, accountId);
    }

    @Override
    protected void setContactsSyncMode(boolean isSyncRunning) {
    }

    public EasAccount(String accountId, int displayName, int id, boolean priority, boolean useSsl, String isp,
                      String incomingServer, TransportAddress outgoingServer, String incomingServerProtocol,
                      String outgoingServerProtocol, byte newmail, String userId, int cleanupAge,
                      String fromAddress, long updateId, int updateFlag, int instanceOf, boolean enabled,
                      boolean flag, String errorType, int clients, String shared, String receive) {
        super(accountId, displayName, id, priority, useSsl, isp, incomingServer, outgoingServer,
                incomingServerProtocol, outgoingServerProtocol, newmail, userId, cleanupAge, fromAddress,
                updateId, updateFlag, instanceOf, enabled, flag, errorType, clients, shared, receive);
    }

    @Override
    public void initialize(ClientContext context) {
        super.initialize(context);
        // For any status other than 0 and 1, login is completed in background mode with no
        // listener, services or folders. IAS is then switched on again if the stored preference
        // says it was enabled.
        if (status != 1 && status != 0) {
            finishLogin(null, null, null, false);
            if (getAccountPreferences().isIasEnabled()) {
                enableIas();
            }
        }
    }

    @Override
    protected void attachSession(ClientContext context) {
        super.attachSession(context);
        if (taskService == null) {
            // Built once and kept across later attachments; getSyncScheduler returns null until
            // this has run.
            taskService = new EasLegacyTaskExecutor(session.getTaskManager());
        }
        // A fresh PingListener is installed on every attach, so its remembered ping state starts
        // out empty again.
        getConnection().setCallback(new PingListener(this));
    }

    @Override
    protected TaskQueue createDispatcher(ConnectionContext context) {
        // The superclass dispatcher is returned unchanged. A second queue on the same looper and
        // service condition is also built, and getServiceDispatcher hands it every task type
        // outside alwaysOnServices.
        TaskQueue q = super.createDispatcher(context);
        taskQueue = new TaskQueue(context.getLooper(), context.getServiceCondition(),
                new MessageForwarder());
        return q;
    }

    @Override
    protected boolean hasServices() {
        // True unless the global trigger preference is set; finishLogin passes this to setAlwaysOn
        // on the connection.
        return !PreferencesFactory.getGlobalPreferences(getSession().getContext()).getBoolean(
                "push_android_enable_trigger", false);
    }

    @Override
    protected SyncContentHandler createDataStore(short serviceId,
            SyncDataStore dataStore, MailSyncServiceInfo serviceInfo, ItemOperation op) {
        EasContentHandler task;
        // Service 257 gets the calendar handler, 258 the contacts handler, and every other id
        // (including 256, the email store used by getEmailService) the generic handler. All three
        // get the same remaining arguments.
        switch (serviceId) {
        case 257:
            task = new EasCalendarSyncContentHandler(this, session, SyncDefaults.ZERO, null,
                    dataStore, serviceInfo, op, true);
            break;
        case 258:
            task = new ContactsSyncHandler(this, session, SyncDefaults.ZERO, null,
                    dataStore, serviceInfo, op, true);
            break;
        default:
            task = new EasSyncContentHandler(this, session, SyncDefaults.ZERO, null,
                    dataStore, serviceInfo, op, true);
            break;
        }
        return task;
    }

    @Override
    public String toString() {
        return "[EASAccount][" + nickname + " id:" + accountId + "]";
    }

    @Override
    protected Z7ClientSettingsMediator createServiceManager(ClientContext context, TransportAddress server) {
        Z7ClientSettingsMediator manager = newEasConnection(context, server);
        ProtocolDelegate protocolDelegate = createProtocolDelegate();
        manager.setStateManager(protocolDelegate);
        return manager;
    }

    Z7ClientSettingsMediator newEasConnection(ClientContext context, TransportAddress server) {
        return new EasCommandHandler(context, this, server);
    }

    ProtocolDelegate createProtocolDelegate() {
        return new ProtocolDelegate(this);
    }

    private SyncContext cache;

    /**
     * The context is created once. The stored device id is copied into it only at creation, so ids
     * saved later (finishLogin in the foreground) are not pushed back into an existing context.
     */
    public SyncContext getSyncContext() {
        if (cache == null) {
            cache = new EasConnector(session.getContext());
            String deviceId = getAccountPreferences().getDeviceId();
            if (deviceId != null) {
                cache.getDeviceInfo().setDeviceId(deviceId);
            }
        }
        return cache;
    }

    @Override
    public void activateService(short serviceId, boolean showError) {
        // All three service switches clear activeStates and then route through setServiceState
        // with state 1, 4 or 0. The showError and sendOperation arguments are not used.
        activeStates.clear();
        setServiceState(serviceId, (short) 1);
    }

    @Override
    public void disableService(short serviceId, boolean sendOperation) {
        activeStates.clear();
        setServiceState(serviceId, (short) 4);
    }

    @Override
    public void deactivateService(short serviceId, boolean showError) {
        activeStates.clear();
        setServiceState(serviceId, (short) 0);
    }

    @Override
    public void updateServiceStatesFromExternal() {
        super.updateServiceStatesFromExternal();
        activeStates.clear();
        pendingStates.clear();
    }

    @Override
    protected void pruneData(int oldest, int earliest) {
        super.pruneData(oldest, earliest);
        // Queues an update check for service 256 when oldest is Integer.MAX_VALUE or lies before
        // earliest. For example, oldest 5 with earliest 10 queues a check; oldest 10 with earliest
        // 5 does not.
        if (oldest == Integer.MAX_VALUE || oldest < earliest) {
            getSyncScheduler().submitCheckForUpdates(this,
                    (short) 256, 2, null);
        }
    }

    @Override
    public Result setServiceState(short serviceId, short state) {
        Z7Logger.finest("EASAccount", "setServiceState");
        Result result = super.setServiceState(serviceId, state);
        // Folder work happens only when the superclass accepted the change and the service maps to
        // calendar or contacts. Any other id returns the result untouched.
        if (!Result.isFailure(result)) {
            ItemType itemType = toItemType(serviceId);
            if (itemType != null) {
                switch (state) {
                // Activation cleans the service store first, then asks the sync handler to sync
                // only the folders marked syncable.
                case 1:
                    {
                        ensureDataStore(serviceId);
                        List items = getEnabledItems(itemType);
                        getSyncHandler().scheduleFoldersSync(
                                (Folder[]) items.toArray(new Folder[items.size()]));
                        break;
                    }
                // States 0 and 4 remove every folder of the type from ping, whether or not it is
                // marked syncable.
                case 0:
                case 4:
                    {
                        List items = getItems(itemType);
                        getSyncSession().getState().unsubscribe(
                                (Folder[]) items.toArray(new Folder[items.size()]));
                        break;
                    }
                default:
                    break;
                }
            }
        }
        return result;
    }

    private void ensureDataStore(short serviceId) {
        // Assumes findStore returns a store for this id; a missing store ends in a
        // NullPointerException.
        services.findStore(serviceId).onCleanup();
    }

    /**
     * Keeps the folders of the given type that report isSyncable, in the order the folder store
     * returns them. getDisabledItems below is its exact complement.
     */
    private List getEnabledItems(ItemType itemType) {
        List out = new ArrayList(1);
        for (Iterator iter = getItems(itemType).iterator(); iter.hasNext();) {
            Folder folder = (Folder) iter.next();
            if (folder.isSyncable()) {
                out.add(folder);
            }
        }
        return out;
    }

    private List getDisabledItems(ItemType folderType) {
        List out = new ArrayList(1);
        for (Iterator iter = getItems(folderType).iterator(); iter.hasNext();) {
            Folder folder = (Folder) iter.next();
            if (!folder.isSyncable()) {
                out.add(folder);
            }
        }
        return out;
    }

    private List getItems(ItemType item) {
        return getAccountPreferences().getFolderStore().findFoldersByType(item);
    }

    /**
     * Returns null for any id other than 257 and 258, which is how setServiceState knows to skip
     * folder handling.
     */
    private ItemType toItemType(short type) {
        ItemType evt = null;
        switch (type) {
        case 257:
            evt = ItemType.Calendar;
            break;
        case 258:
            evt = ItemType.Contacts;
            break;
        default:
            break;
        }
        return evt;
    }

    @Override
    protected void refreshCalendar() {
    }

    @Override
    public void deserializeServiceStates(byte[] serviceStates) {
        super.deserializeServiceStates(serviceStates);
    }

    /**
     * Created lazily and marked before first use. stopListening clears and drops it, so the next
     * call builds a fresh instance.
     */
    public AccountPreferences getAccountPreferences() {
        if (settings == null) {
            settings = new AccountPreferences(session.getContext(), this);
            settings.markOriginalMessageNotEditable();
        }
        return settings;
    }

    /**
     * Lazily created; stopListening drops it so a new handler is built on next use.
     */
    public EasEventHandler getSyncHandler() {
        if (syncHandler == null) {
            syncHandler = new EasEventHandler(this);
        }
        return syncHandler;
    }

    public ExchangeSession getController() {
        return controller;
    }

    @Override
    public void finishLogin(ChangeListener interruptTrigger, List services,
            FeedEntry folderIds, boolean isForeground) {
        // The account is registered in the session's account list before anything that can throw,
        // so it stays listed even when login fails.
        session.getAccountList().addAccount(this);
        try {
            Z7Logger.fine("EASAccount", "finalizeLoginProcess");

            // A null list is replaced by a new one; otherwise ids are appended to the caller's own
            // list. For example, [256] becomes [256, 257, 258, 261], plus 292 when the server
            // config enables IAS.
            List serviceIds = services == null ? new ArrayList(5) : services;
            if (!serviceIds.contains((short) 256)) {
                serviceIds.add(Short.valueOf((short) 256));
            }
            if (!serviceIds.contains((short) 257)) {
                serviceIds.add(Short.valueOf((short) 257));
            }
            if (!serviceIds.contains((short) 258)) {
                serviceIds.add(Short.valueOf((short) 258));
            }
            if (!serviceIds.contains((short) 261)) {
                serviceIds.add(Short.valueOf((short) 261));
            }
            // Service 292 ends up in the list exactly when the server config enables IAS: it is
            // removed when present but disabled, and added when absent but enabled.
            if (serviceIds.contains((short) 292)) {
                if (!session.getServerConfig().isIasEnabled()) {
                    Z7Logger.fine("EASAccount", "IAS is not activated "
                            + "in branding. removing IAS service");
                    serviceIds.remove(Short.valueOf((short) 292));
                }
            } else {
                if (session.getServerConfig().isIasEnabled()) {
                    Z7Logger.fine("EASAccount", "adding IAS service to the "
                            + "list of activating services");
                    serviceIds.add(Short.valueOf((short) 292));
                }
            }

            EasSyncRequest request = new EasSyncRequest(interruptTrigger, serviceIds,
                    folderIds, isForeground);

            // This local shadows the session field. this.session below is the client session that
            // holds sync listeners, while session is the ActiveSync session.
            SyncSession session = getSyncSession();
            // Session wiring runs only when SessionManager has no session for this account. The
            // exchange controller, the response handlers, the ping listener and the connection
            // state listener are all created together here.
            if (session == null) {
                SyncContext ctx = getSyncContext();
                controller = new ExchangeSessionImpl(ctx);
                pingController = new ResponseHandlers(this);

                session = SessionManager.getInstance().getOrCreateSession(
                        ctx, this.getAccountId());
                syncCallback = new ValidateAccountTask(getSyncHandler());

                PingControl pingControl = session.getState();
                pingControl.setListener(syncCallback);

                // The previous listener is removed first, so repeated logins leave only one
                // connection state listener registered.
                if (listener != null) {
                    this.session.removeSyncListener(listener);
                }
                listener = new ConnectionStateListener(this, pingControl, session);
                this.session.addSyncListener(listener);

                session.getHttpClient().addListener(getConnection());
            }

            // Only a foreground login marks ping as started. Push is enabled only if pingEnabled
            // also allows it.
            if (isForeground) {
                started = true;
                if (pingEnabled) {
                    session.getState().enablePush();
                }
            }

            // Device info takes the host from syncKey together with the stored credentials and
            // certificate override. The policy key is null when no policy has been saved.
            AbstractEasRequest srv = session.getDeviceInfo();
            srv.setHost(syncKey);
            srv.setUser(username);
            srv.setPassword(getPassword());
            srv.setSecureOverride(ignoreCert);
            ProvisionData policy = getAccountPreferences().loadPolicy();
            srv.setPolicyKey(policy == null ? null : policy.getPolicyKey());
            if (isForeground) {
                getAccountPreferences().setDeviceId(srv.getDeviceId());
            }

            // In the background, unless status is 4, status becomes 3 and the protocol version and
            // commands come from preferences without a new handshake, and then an email sync is
            // scheduled. In every other case the account status is reset and a full account sync
            // runs with the request.
            if (!isForeground && status != 4) {
                setStatus((byte) 3);
                srv.setProtocolVersion(getAccountPreferences().getProtocolVersion());
                srv.setSupportedCommands(getAccountPreferences().getProtocolCommands());

                getSyncHandler().scheduleEmailsSync(null);
            } else {
                getAccountPreferences().setAccountStatus(0);
                getSyncHandler().runAccountSync(request);
            }
            getConnection().setAlwaysOn(hasServices());
        } catch (Exception e) {
            e.printStackTrace();
            handleFailure(new Failure(ErrorCode.INTERNAL,
                    Result.GENERIC_ERROR, e.getMessage(), e));
        }
    }

    @Override
    protected boolean isServiceSupported(short serviceId) {
        // Service 261 is reported unsupported when the session's device info says search is
        // unavailable; every other id is left to the superclass. This requires an existing sync
        // session.
        return (serviceId == 261 && !getSyncSession().getDeviceInfo().isSearchSupported())
                ? false
                : super.isServiceSupported(serviceId);
    }

    @Override
    protected void onConnected() {
        // Sends the HTML report only for servers whose device info requires WBXML.
        if (getSyncSession().getDeviceInfo().requiresWbxml()) {
            sendHtmlReport();
        }
    }

    public boolean isHotmailServer() {
        return getSyncSession().getDeviceInfo().isHotmailServer();
    }

    /**
     * The order matters: the session is torn down first, then the failure callback goes out with
     * the error code's hash as its code, and only then is the account disabled.
     */
    public void handleFailure(Failure result) {
        processSyncQueue();

        ErrorResult param = new ErrorResult(result.getCode().hashCode(),
                result.getMessage(), result.getDetails());
        Bundle b = new Bundle();
        b.putParcelable("errorResult", param);

        EngineBridge stub = getSession().getEngineBridge();
        stub.send(stub.fillBundle(
                CallbackType.Z7_CALLBACK_PROVISIONING_FAILED.getCode(),
                result.getCode().hashCode(), 0, null, b), getSourceId());
        // disable account!
        setEnabled(false);
    }

    @Override
    public void notifyLoginResult(boolean enabled) {
        // Forwards only when status is 4. setEnabled calls the superclass directly so it is not
        // filtered by this check.
        if (status == 4) {
            super.notifyLoginResult(enabled);
        }
    }

    /**
     * Calls the superclass login completion, not this class's override, so no session setup or
     * service list changes happen. It then forces status 3.
     */
    public void applyLoginResult(EasSyncRequest request) {
        super.finishLogin(request.getSharedState(), request.getFolders(),
                request.getSettings(), request.isForced());
        setStatus((byte) 3);
    }

    public void setEnabled(boolean enabled) {
        // Sync is stopped only when disabling an account whose status is 1.
        if (!enabled && status == 1) {
            stopSync();
        }
        super.notifyLoginResult(enabled);
    }

    @Override
    public void updateFolderSync(Map syncFlags) {
        // Keys are Integer folder indices, each resolved through a FolderIdentifier with 0 as its
        // second value. Values must be Booleans. After saving, ping and list sync are reapplied to
        // all email folders, not just the changed ones.
        super.updateFolderSync(syncFlags);

        // finds appropriate folder and applies changes
        Map resolved = new HashMap();
        FolderSync collector = new FolderSync(this);
        for (Iterator iterator = syncFlags.keySet().iterator(); iterator.hasNext();) {
            int idx = ((Integer) iterator.next()).intValue();
            Folder data = resolveItem(new FolderIdentifier(idx, 0), collector);
            resolved.put(data, syncFlags.get(Integer.valueOf(idx)));
        }
        storeItemStates(resolved);
        // Afterwards, disabled mail folders are unsubscribed from ping and enabled ones are
        // scheduled for list sync.
        applyItemChanges(ItemType.Email);
    }

    /**
     * Splits the folders of a type by their stored syncable flag. Each step is skipped when its
     * list is empty.
     */
    private void applyItemChanges(ItemType itemType) {
        // updates unsyncable folders in ping
        List unsyncable = getDisabledItems(itemType);
        // Unsyncable folders are removed from ping.
        if (!unsyncable.isEmpty()) {
            getSyncSession().getState().unsubscribe(
                    (Folder[]) unsyncable.toArray(new Folder[unsyncable.size()]));
        }
        // updates syncable folders
        List syncable = getEnabledItems(itemType);
        if (!syncable.isEmpty()) {
            getSyncHandler().scheduleListSync(syncable);
        }
    }

    /**
     * Every value must be a Boolean; each folder is saved with its new enabled flag.
     */
    private void storeItemStates(Map resolved) {
        FolderSerializer manager = getAccountPreferences().getFolderStore();
        for (Iterator iter = resolved.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Folder data = (Folder) entry.getKey();
            boolean enabled = ((Boolean) entry.getValue()).booleanValue();
            manager.saveFolder(data, enabled);
        }
    }

    @Override
    public void updateCalendarSyncModes(Map syncFlags, boolean isSyncRunning) {
        // Keeps only entries with a non-null flag and a known folder whose flag differs from the
        // folder's current isSyncable. For example, a syncable folder sent true is skipped, and
        // sent false is stored. Ping and list sync are updated only while sync is running.
        super.updateCalendarSyncModes(syncFlags, isSyncRunning);

        FolderItemMapper collector = new FolderItemMapper(this);
        Map resolved = new HashMap();
        for (Iterator iter = syncFlags.keySet().iterator(); iter.hasNext();) {
            CalendarFolderIdentifier ref = (CalendarFolderIdentifier) iter.next();
            Folder data = resolveItem(ref, collector);
            Boolean enabled = (Boolean) syncFlags.get(ref);
            if (enabled != null && data != null) {
                if (enabled.booleanValue() != data.isSyncable()) {
                    resolved.put(data, enabled);
                }
            }
        }
        if (!resolved.isEmpty()) {
            storeItemStates(resolved);
            if (isSyncRunning) {
                applyItemChanges(ItemType.Calendar);
            }
        }
    }

    /**
     * Looked up on every call rather than cached. It can return null when no session exists, which
     * togglePing checks for.
     */
    public SyncSession getSyncSession() {
        return SessionManager.getInstance().getSession(accountId);
    }

    public DeletedEventFinder getDeletedEventFinder() {
        // Expects store 257 to be ready and to be a calendar sync data store.
        return new DeletedEventFinderImpl(
                (ClientCalendarSyncDataStore) getServices().getReadyStore(
                        (short) 257));
    }

    public MailSyncDataStore getEmailService() {
        // When the email store is missing, getServiceDataStore is called for its side effect and
        // the lookup is repeated. The result is cast to MailSyncDataStore.
        SyncDataStore store = getServices().findStore((short) 256);
        if (store == null) {
            getServiceDataStore((short) 256);
            store = getServices().findStore((short) 256);
        }
        return (MailSyncDataStore) store;
    }

    /**
     * Maps the item to a server id through the given resolver, then looks the folder up in the
     * stored folder list. A folder that is not found yields null.
     */
    private Folder resolveItem(SyncItem item, FolderSync syncItem) {
        String serverId = syncItem.resolveServerId(item);
        FolderSerializer serializer = getAccountPreferences().getFolderStore();
        return serializer.findFolderByServerId(serverId);
    }

    /**
     * Marks the connection usable again, re-registers callbacks and restarts the backoff from its
     * first interval. The reconnect alarm itself is not disabled in this method.
     */
    public void cancelPendingReconnect() {
        synchronized (lock) {
            this.connectionReady = true;
            registerCallbacks();
            lock.resetAttempts();
            if (reconnectPending) {
                reconnectPending = false;
                Z7Logger.fine("EASAccount", "Scheduled EAS reconnect skipped after " + "successful connection");
            }
        }
    }

    @Override
    public ContentValues createEmailValues(int folderId, int id, int status, String time) {
        // Delegates to the five-argument superclass form with 0 as the last value.
        return super.createEmailValues(folderId, id, status, time, 0);
    }

    public void schedulePingTimeout(long delay) {
        Z7Logger.fine("EASAccount", "Scheduling Ping timeout... " + "delay=" + delay + "ms (" + (delay / 1000) + "s)");
        // The delay goes into the shared holder before scheduling. For example, 90000 is logged as
        // 90000ms (90s).
        pingTimeoutDelay.setValue(Long.valueOf(delay));
        pingTimeoutAlarm = scheduleAlarm(pingTimeoutAlarm, "easPingTimeout",
                new PingTimeoutTask(this), pingTimeoutDelay);
    }

    public void cancelPingTimeout() {
        if (pingTimeoutAlarm != null) {
            if (pingTimeoutAlarm.isEnabled()) {
                Z7Logger.info("EASAccount", "Cancelling ping timeout alarm...");
                pingTimeoutAlarm.disable();
            }
        }
    }

    /**
     * The ping timeout and delayed ping are cancelled first, so they do not fire during the
     * backoff wait. Sent ids are cleared on the email handler, which must be an
     * EasSyncContentHandler.
     */
    public void scheduleReconnect() {
        Z7Logger.fine("EASAccount", "Scheduling EAS reconnect...");
        cancelPingTimeout();
        cancelDelayedPing();
        ((EasSyncContentHandler) getDataStore((short) 256))
           .clearSentIds();
        synchronized (lock) {
            reconnectPending = true;
            Long duration = lock.nextInterval();
            // Only intervals above 60000 ms mark the account disconnected. A 120000 ms interval
            // sets connectionReady false and logs 120s; a 30000 ms interval leaves it unchanged.
            if (duration > 60000L) {
                this.connectionReady = false;
                registerCallbacks();
            }
            reconnectDelay.setValue(duration);
            Z7Logger.info("EASAccount", "EAS reconnect delay=" + duration + "ms (" + (duration.longValue() / 1000) + "s)");
            getSyncContext().getTransport().afterRequest();

            reconnectAlarm = scheduleAlarm(reconnectAlarm, "easReconnect",
                    new ReconnectTask(this), reconnectDelay);
        }
    }

    /**
     * Always uses the fixed 480 s holder. The transport is told the request ended before the alarm
     * is armed.
     */
    public void scheduleDelayedPing() {
        Z7Logger.info("EASAccount", "Scheduling delayed ping. timeout=480000ms (480s)");
        getSyncContext().getTransport().afterRequest();
        delayedPingAlarm = scheduleAlarm(delayedPingAlarm, "delayedPing",
                new DelayedPingTask(this), delayedPingDelay);
    }

    public void cancelDelayedPing() {
        if (delayedPingAlarm != null) {
            if (delayedPingAlarm.isEnabled()) {
                Z7Logger.info("EASAccount", "Pending delayed ping found. disabling...");
                delayedPingAlarm.disable();
            }
        }
    }

    /*
     * If an alarm already exists, it is just rescheduled; no checks are made.
     */
    public InactivityCallback scheduleAlarm(InactivityCallback alarm,
            String name, Runnable task, ValueSupplier delay) {
        Z7Logger.info("EASAccount", "Scheduling delayed task with alarm: " + name);
        if (alarm == null) {
            alarm = getSession().getInactivityHandler().createAlarm(name, delay,
                    new AlarmTask(this, name, task));
            alarm.observeActivity();
        } else {
            alarm.observeActivity();
        }
        return alarm;
    }

    @Override
    public ByteSource getEmailSettings() {
        // Returns the shared RandomIdGenerator instance instead of anything derived from this
        // account.
        return RandomIdGenerator.getInstance();
    }

    @Override
    public boolean canSync() {
        // Always false for this account type.
        return false;
    }

    public CallbackSet getPingController() {
        return pingController;
    }

    /**
     * For each Z7EmailId with a sync mapping, the change is passed to the service registry before
     * the batch delete. Ids without a mapping are still deleted, and an empty list does nothing.
     */
    @Override
    public void deleteEmails(List ids) {
        AccountDataCache registry = getServices();
        MailSyncDataStore store = getEmailService();
        if (!ids.isEmpty()) {
            for (Iterator iter = ids.iterator(); iter.hasNext();) {
                Z7EmailId id = (Z7EmailId) iter.next();
                SyncMapItem item = store.findSyncItem(id);
                if (item != null) {
                    registry.processChange(item);
                }
            }
            store.deleteMails(ids);
        }
    }

    @Override
    public void stopListening() {
        // Cached preferences and the sync handler are dropped after clearing, so both are rebuilt
        // lazily. Policies are applied to the session again after the superclass stops.
        getAccountPreferences().clearAll();
        settings = null;
        syncHandler = null;
        super.stopListening();
        PolicyFactory.getInstance(getSession().getContext()).applyToAccount(getSession());
    }

    @Override
    public int processSyncQueue() {
        // Removes the listener and closes this account's ActiveSync session before delegating. The
        // listener field keeps its value, and finishLogin removes it again before adding a new
        // one.
        if (listener != null) {
            session.removeSyncListener(listener);
        }
        SessionManager.getInstance().closeSession(accountId);
        return super.processSyncQueue();
    }

    public void resetPolicyState() {
        pingState = 0;
    }

    public void markPolicyPending() {
        pingState = 1;
    }

    public boolean isPolicyPending() {
        return pingState == 1;
    }

    public boolean isPolicyCompliant() {
        // the policy is evaluated only once until the state is reset
        if (pingState == 0) {
            ProvisionData policy = getAccountPreferences().loadPolicy();
            if (policy == null) {
                pingState = 2;
            } else if (PolicyFactory.getInstance(getSession().getContext())
                    .isAllowed(policy, null, getSession())) {
                pingState = 2;
            } else {
                pingState = 3;
            }
        }
        return pingState == 2;
    }

    /**
     * The device information that the Settings command sends, in the WbxmlEncoder fields: first
     * name model, last name IMEI, nickname friendly name, middle name OS, display name OS language,
     * suffix phone number.
     */
    public PersonName buildDeviceInfo() {
        // Key 103 feeds both the first name and the nickname check. The nickname gets the
        // manufacturer prefix only when the model does not already start with it: manufacturer ABC
        // with model X5 gives "ABC X5", while model "ABC X5" stays as it is.
        DeviceInfoMessage properties = session.getTransportSettings().getStore();
        PersonName info = new PersonName();
        info.setFirstName(properties.getString(103));
        info.setMiddleName(properties.getString(6) + " " + properties.getString(7));
        info.setDisplayName(Locale.getDefault().getLanguage());
        info.setLastName(properties.getString(104));
        String model = properties.getString(103);
        if (!model.startsWith(Build.MANUFACTURER)) {
            info.setNickname(Build.MANUFACTURER + " " + model);
        } else {
            info.setNickname(model);
        }
        info.setSuffix(properties.getString(105));
        return info;
    }

    @Override
    public void setPassword(String password) {
        // Pushes the new password into the existing exchange connection's device info. Before
        // finishLogin has created a controller, only the superclass stores it.
        super.setPassword(password);
        ExchangeSession exchangeSession = getController();
        if (exchangeSession != null) {
            exchangeSession.getConnection().getDeviceInfo().setPassword(getPassword());
        }
    }

    @Override
    public boolean hasFeature(String name, short serviceId) {
        Z7Logger.finest("EASAccount",
                "Checking extra feature '" + name + "' availability "
                        + "for content " + serviceId);
        // The sender-name feature is reported missing for service 256; every other name and id
        // goes to the superclass.
        if (isSenderNameExtra(name, serviceId)) {
            return false;
        }
        return super.hasFeature(name, serviceId);
    }

    private boolean isSenderNameExtra(String name, short serviceId) {
        return serviceId == 256
                && "sender-name".equals(name);
    }

    @Override
    public SyncService getDataStore(short serviceId) {
        // Falls back to getServiceDataStore when the superclass has no store for the id.
        SyncService store = super.getDataStore(serviceId);
        return store == null ? getServiceDataStore(serviceId) : store;
    }

    static {
        // Runs once at class load: the ActiveSync logging layer gets this logger as its default,
        // and the always-on task set is fixed.
        EasLogger logger = EasLogger.getInstance();
        LoggerRegistry.setDefaultLogger(logger);
        alwaysOnServices = EnumSet.of(
                SdTaskType.ACTIVATE_SERVICE,
                SdTaskType.REPORT_TRANSFER,
                SdTaskType.LOGIN);
    }

    @Override
    public synchronized SyncContentHandler getServiceDataStore(short serviceId) {
        return super.getServiceDataStore(serviceId);
    }

    @Override
    public TaskQueue getServiceDispatcher(SdTaskType sdTaskType) {
        // Login, service activation and report transfer use the superclass dispatcher; every other
        // task type goes to the queue built in createDispatcher.
        return alwaysOnServices.contains(sdTaskType) ? super.getServiceDispatcher(sdTaskType) : this.taskQueue;
    }

    @Override
    public LegacyTaskExecutor getSyncScheduler() {
        // Null until attachSession has created the executor.
        return this.taskService;
    }

    @Override
    public ConnectionListener createHandler() {
        // One ConnectivityCallback per account, created on first request and reused.
        if (callback == null) {
            callback = new ConnectivityCallback(this);
        }
        return callback;
    }

    @Override
    public AttachmentDownloader getSyncHelper() {
        // Created on first request and cached in the inherited field.
        if (syncHelper == null) {
            Z7Logger.info("EASAccount", "creating new EASAttachmentDownloader...");
            syncHelper = new EasAttachmentDownloader(this);
        }
        return syncHelper;
    }

    @Override
    public boolean isConnected() {
        // Reflects only the reconnect backoff flag, not a live connection check.
        return this.connectionReady;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Callbacks are re-registered first. A true argument starts ping when it is not started, and
     * false stops it when it is. With pingEnabled off, started becomes true without push being
     * enabled.
     */
    void togglePing(boolean deactivate) {
        registerCallbacks();
        SyncSession session = getSyncSession();
        if (session != null) {
            if (shouldStartPing(deactivate)) {
                started = true;
                if (pingEnabled) {
                    startPing(session);
                }
            } else if (shouldStopPing(deactivate)) {
                started = false;
                stopPing(session);
            }
        } else {
            Z7Logger.warning("EASAccount", "CANNOT STOP OR START PING! EAS account seems to be removed!");
        }
    }

    protected void stopPing(SyncSession session) {
        session.getState().disablePush();
    }

    protected void startPing(SyncSession session) {
        // The transport is told a request is starting before push is enabled. An email sync is
        // then scheduled.
        getSyncContext().getTransport().beforeRequest();
        session.getState().enablePush();
        getSyncHandler().scheduleEmailsSync(null);
    }

    protected boolean shouldStopPing(boolean deactivate) {
        return !deactivate && started;
    }

    protected boolean shouldStartPing(boolean deactivate) {
        return deactivate && !started;
    }

    @Override
    public Result ackServiceState(short serviceId, short state) {
        // For service 292 the preference is saved, and IAS is switched on only for state 1. Any
        // other state stores false without calling disableIas. Every call then goes to the
        // superclass.
        if (292 == serviceId) {
            if (state == 1) {
                getAccountPreferences().setIasEnabled(true);
                enableIas();
            } else {
                getAccountPreferences().setIasEnabled(false);
            }
        }
        return super.ackServiceState(serviceId, state);
    }


    /**
     * Needs an existing sync session. Calling it again is harmless because an IAS controller
     * already in place is left alone. Otherwise the current controller becomes the IAS
     * controller's default and its subscribed folders are carried over before the swap.
     */
    private void enableIas() {
        SyncSession session = getSyncSession();
        PingControl currentPingController = session.getState();
        Z7Logger.info("EASAccount", "Turning on IAS service. Default ping controller: " +
                currentPingController);
        if (currentPingController instanceof IasPingController) {
            Z7Logger.info("EASAccount", "The IAS service already " +
                    "switched on. Ignored. The current ping controller: " + currentPingController);
        } else {
            IasPingController newPingController = new IasPingController(session, this);
            newPingController.setDefaultPing(currentPingController);
            newPingController.subscribe(currentPingController.getSubscribedFolders());
            session.setState(newPingController);
            Z7Logger.info("EASAccount", "The IAS service has been switched on. " +
                    "The new ping controller: " + newPingController);
        }
    }

    /**
     * Restores the default controller that enableIas wrapped. When IAS is not active it only logs.
     */
    public void disableIas() {
        SyncSession session = getSyncSession();
        Z7Logger.info("EASAccount", "Turning off IAS service.");
        PingControl currentPingController = session.getState();
        if (currentPingController instanceof IasPingController) {
            IasPingController iasPingController = (IasPingController) currentPingController;
            PingControl previousPingController = iasPingController.getDefaultPing();
            session.setState(previousPingController);
            Z7Logger.info("EASAccount", "The IAS service has been switched off. " +
                    "The new ping controller: " + previousPingController);
        } else {
            Z7Logger.info("EASAccount", "The IAS service already switched off. Ignored. " +
                    "The current ping controller: " + currentPingController);
        }
    }

}
