/*
 * Runs one account over the EAS protocol on top of the generic Z7Account, adding the sync service,
 * push (ping) control, reconnect backoff and policy checks. finalizeLoginProcess is the central
 * setup path: it fills in the service list, creates the EasSyncService through the factory keyed
 * by account id and registers a connectivity listener. It then either schedules account validation
 * or restores stored protocol settings and schedules a folder sync. Push state lives in
 * mPushEnabled (wanted) and mNetworkAvailable (possible), and both must be true before a ping is
 * started. Ping timeout, reconnect and delayed ping run as named inactivity callbacks whose delays
 * come from AdjustableDelaySource objects. Relay tasks go to the base task queue and every other
 * task type goes to a separate EAS queue.
 */
package com.pelvitec.Z7.service.eas;

import android.content.ContentValues;
import android.os.Build;
import android.os.Bundle;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.network.Network;
import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.attachment.AttachmentDownloader;
import com.pelvitec.Z7.service.attachment.EASAttachmentDownloaderImpl;
import com.pelvitec.Z7.service.eas.dao.IZ7AppointmentDao;
import com.pelvitec.Z7.service.eas.dao.impl.Z7AppointmentDaoImpl;
import com.pelvitec.Z7.service.eas.entity.CalendarFolderMapper;
import com.pelvitec.Z7.service.eas.entity.FolderMapper;
import com.pelvitec.Z7.service.eas.entity.FolderSerializer;
import com.pelvitec.Z7.service.eas.ias.IasPingController;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicy;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.eas.task.EasLegacyTaskExecutor;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7CalendarFolderIdentifier;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.reporting.AccountReportHandler;
import com.pelvitec.Z7.service.reporting.ReportConnectionStrategyFactory;
import com.pelvitec.Z7.service.reporting.SQLiteReportHandler;
import com.pelvitec.Z7.service.reporting.SchedulerReportExecutor;
import com.pelvitec.Z7.service.reporting.eas.reporting.mapping.EasReportingEntityMapper;
import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.service.task.TaskQueue;
import com.pelvitec.Z7.shared.ResponseListener;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.util.UidGenerator;
import com.pelvitec.report.Consumer;
import com.pelvitec.report.ReportController;
import com.pelvitec.asimov.reporting.protocol.SevenTPReportProtocol;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.client.ConnectionEventListener;
import com.pelvitec.connection.MessageForwarder;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.client.connection.NextReconnectInterval;
import com.pelvitec.inactivity.InactivityCallback;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.EasSyncServiceFactory;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.network.ConnectionManager;
import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.settings.DeviceInformation;
import com.pelvitec.eas.protocol.ping.IPingController;
import com.pelvitec.eas.protocol.ping.IPingListener;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.eas.service.ExchangeActiveSyncServiceImpl;
import com.pelvitec.eas.service.IActiveSyncService;
import com.pelvitec.eas.service.response.IEasResponseHandlerFactory;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.setting.ServiceSetupHandler;
import com.pelvitec.sync.SDSyncContentHandlerImpl;
import com.pelvitec.sync.SDSyncServiceInfo;
import com.pelvitec.sync.Z7ClientSyncTxLog;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.SyncDefaults;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.ItemIdentifier;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.ActivityTransport;
import com.pelvitec.provisioning.DeviceInfoMessage;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Failure;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.token.Result;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EASAccount extends Z7Account {

    private static final String TAG = "EASAccount";

    /**
     * currentPoliciesAccepted resolves NOT_DEFINED into ACCEPTED or NOT_ACCEPTED and caches the
     * answer; resetPoliciesAccepted sets the field back to NOT_DEFINED so the next check reads the
     * stored policies again.
     */
    private static final byte POLICIES_APPROVAL_STATUS_NOT_DEFINED = 0;
    private static final byte POLICIES_DOWNLOAD_PENDING = 1;
    private static final byte POLICIES_APPROVAL_STATUS_ACCEPTED = 2;
    private static final byte POLICIES_APPROVAL_STATUS_NOT_ACCEPTED = 3;
    /**
     * scheduleEasReconnect clears mIsOnline only when the next reconnect delay is above this
     * value; for example a 45000 ms delay leaves the account online, while 90000 ms marks it
     * offline until handleSuccessfulConnection runs.
     */
    private static final long IS_ONLINE_TIMEOUT = 60000L; // 1 min

    /**
     * These names are given to the inactivity handler when each callback is first created and
     * appear in the alarm log lines.
     */
    private static final String ALARM_TASK_EAS_PING_TIMEOUT = "easPingTimeout";
    private static final String ALARM_TASK_EAS_RECONNECT = "easReconnect";
    private static final String ALARM_TASK_DELAYED_PING = "delayedPing";

    // 8 minutes
    public static final long DELAYED_PING_TIMEOUT = 8 * 60 * 1000;

    /**
     * getTaskQueue sends only these three task types to the base queue; every other type goes to
     * mEasTaskQueue.
     */
    private static final Set<SDTask.Type> RELAY_TASKS = EnumSet.of(SDTask.Type.ACTIVATE_SERVICE, SDTask.Type.REPORT_TRANSFER, SDTask.Type.LOGIN);

    /**
     * Assigned only in createTaskQueue, so getTaskQueue returns null for non-relay types until the
     * base class has called that method.
     */
    private TaskQueue mEasTaskQueue;

    /**
     * Besides computing backoff delays, this object is the lock for mIsOnline and
     * mReconnectScheduled in handleSuccessfulConnection, scheduleEasReconnect and the reconnect
     * alarm runnable.
     */
    private final NextReconnectInterval mReconnectionInterval = new NextReconnectInterval();
    /**
     * Set when a reconnect alarm is armed; cleared by a successful connection or by the alarm
     * itself, and the alarm does nothing when it finds the flag already cleared.
     */
    private boolean mReconnectScheduled = false;
    /** Holds policies download/accept state: 0 - not defined, 1 - download pending, 2 - accepted, 3 - not accepted */
    private byte mPoliciesApprovalStatus = POLICIES_APPROVAL_STATUS_NOT_DEFINED;

    /**
     * Created once in initWithContext; getTaskExecutor returns null before that, which
     * onPreferredTruncationTimeChanged depends on not happening.
     */
    private LegacyTaskExecutor mTaskExecutor;
    
    /**
     * Lazily filled by getReportHandler and stays null while reporting is disabled.
     */
    private Consumer mReportHandler;

    private EASAccountPreferences mEASAccountPreferences;

    private EasEventHandler mEasEventHandler;

    /**
     * Set in finalizeLoginProcess together with the sync service; setPassword pushes a new
     * password through it only once it exists.
     */
    private IActiveSyncService mAsService;

    /**
     * Lazily built by getConnectionManager; its wake lock is acquired before ping, reconnect and
     * folder-sync work and released before long waits.
     */
    private ConnectionManager mConnectionManager;

    /**
     * Both are created in the same block of finalizeLoginProcess as the sync service, so
     * getResponseHandlerFactory returns null before the first login finalization.
     */
    private IPingListener mPingListener;
    private IEasResponseHandlerFactory mResponseHandlerFactory;

    /**
     * At most one such listener is registered at a time: an older one is removed before a new one
     * is added, and logout removes it.
     */
    private ConnectionEventListener mConnectionEventListener;

    /**
     * Each callback is null until first scheduled and is then reused by
     * scheduleDelayedTaskWithAlarmManager, which re-arms the existing object instead of creating a
     * new one.
     */
    private InactivityCallback mEasReconnectCallback;
    private InactivityCallback mEasPingTimeoutCallback;
    private InactivityCallback mDelayedPingCallback;

    /**
     * The callbacks read their delay through these sources when armed; the delayed ping source is
     * fixed at 480000 ms, and the other two get a fresh delay set just before each scheduling
     * call.
     */
    private AdjustableDelaySource mDelayedPingSource = new AdjustableDelaySource(DELAYED_PING_TIMEOUT);
    private AdjustableDelaySource mEasReconnectDelaySource = new AdjustableDelaySource();
    private AdjustableDelaySource mEasPingTimeoutSource = new AdjustableDelaySource();

    /**
     * Indicates current EAS account Online status. By default it is true
     */
    private boolean mIsOnline = true;

    static {
        // Runs once when the class loads, before any account exists, so library logging goes to
        // the Android logger for every account.
        LoggerRegistry.setDefaultLogger(EasAndroidLogger.getInstance());
    }

    /**
     * The push mode this account wants; an actual ping is started only if mNetworkAvailable is
     * also true.
     */
    protected boolean mPushEnabled;

    /**
     * Starts true and is flipped only on connectivity edges by the listener built in
     * finalizeLoginProcess.
     */
    protected boolean mNetworkAvailable = true;

    /**
     * Lazily created by getEndpointStateConnectionListener and reused afterwards.
     */
    private ConnectionListener mEndpointStateConnectionListener;

    /**
     * Static, so it is shared by every EASAccount in the process: once the preference is read as
     * disabled, no account reads it again and getReportHandler keeps returning null.
     */
    private static boolean sReportingEnabled = true;
    /**
     * Read as an int through PreferencesProvider; 1, or a missing key (default 1), enables
     * reporting, and any other value disables it.
     */
    private static final String KEY_EAS_REPORTING_ENABLED = "enable_eas_reporting";

    public EASAccount(ClientContext context, boolean startOnline, int id,
            int clientId) {
        super(context, startOnline, id, clientId);
    }

    public EASAccount(String name, int id, int recordId, boolean allowPasswordSave,
            boolean needsPasswordSave, String username, String password, TransportAddress endpoint, String email, String enterprise, byte status,
            String logoId, int scope, String url, long lastsync, int ispServerId, int mode,
            boolean certs, boolean isExclusive, String provName, int clientId, String amType, String amName) {

        super(name, id, recordId, allowPasswordSave, needsPasswordSave, username, password, endpoint, email, enterprise, status, logoId, scope, url, lastsync, ispServerId, mode, certs, isExclusive, provName, clientId, amType, amName);
    }

    @Override
    public void init(ClientContext context) {
        // The base init runs first so the status, credentials and context used below are already
        // loaded.
        super.init(context);

        // Accounts in status 0 or 1 skip this, so only an already set-up account restarts its EAS
        // service here.
        if (m_accountStatus != 1 &&
                m_accountStatus != 0) {
            // Null services make finalizeLoginProcess build the default list; false takes the
            // existing-account path (folder sync) unless the status is 4, which goes to
            // validation.
            finalizeLoginProcess(null, null, null, false);
            // switchOnIASService wraps the ping controller of the service that
            // finalizeLoginProcess has just created, so this must come after it.
            if (getEasAccountPreferences().isIASenabled()) {
                switchOnIASService();
            }
        }
    }
    
    @Override
    protected void initWithContext(ClientContext context) {
        super.initWithContext(context);
        // Only the first initWithContext call creates the executor; later calls keep the existing
        // one.
        if (mTaskExecutor == null) {
            mTaskExecutor = new EasLegacyTaskExecutor(m_context.getTaskManager());
        }
        // Unlike the listener from getEndpointStateConnectionListener, this one remembers whether
        // push was on at the first disconnect and restores exactly that on connect.
        getEndpointState().setUnderlyingConnectionListener(new ConnectionListener() {
            
            // Null means no disconnect has been recorded since the last connect; TRUE means push
            // was on and this listener turned it off.
            Boolean mPushEnabledOnDisconnect;

            {
                mPushEnabledOnDisconnect = null;
            }
            
            @Override
            public void onConnect() {
                // Boolean.TRUE.equals is false for both null and FALSE, so push is turned back on
                // only when this listener itself disabled it.
                if (Boolean.TRUE.equals(mPushEnabledOnDisconnect)) {
                    changePushMode(true);    
                } 
                // Cleared so the next disconnect records the push state again.
                mPushEnabledOnDisconnect = null;
            }

            @Override
            public void onDisconnect() {
                // Only the first disconnect in a row records the state; a second disconnect must
                // not replace TRUE with the now-false mPushEnabled.
                if (mPushEnabledOnDisconnect == null) {
                    // The assignment stores mPushEnabled and tests it: with push on, TRUE is
                    // stored and push is disabled; with push off, FALSE is stored and onConnect
                    // later leaves push alone.
                    if (mPushEnabledOnDisconnect = mPushEnabled) {
                        changePushMode(false);    
                    }                    
                }
            }
        });
    }

    @Override
    protected TaskQueue createTaskQueue(ConnectionContext connectionContext) {
        // The base queue is still needed because getTaskQueue routes the RELAY_TASKS types to it.
        TaskQueue z7TaskQueue = super.createTaskQueue(connectionContext);
        // The base queue is still created and returned. The extra EAS queue uses
        // MessageForwarder and receives every task type outside RELAY_TASKS (see
        // getTaskQueue).
        mEasTaskQueue = new TaskQueue(connectionContext.getLooper(), connectionContext.getWakelockOwner(), new MessageForwarder());
        return z7TaskQueue;
    }

    @Override
    protected boolean isAlwaysOnline() {
        // A missing preference counts as false, so the account is always online unless the global
        // trigger flag is set; finalizeLoginProcess passes this result to the endpoint state.
        return !PreferencesFactory
        .getGlobalSharedPreferences(
                getServiceContext().getContext()).
                getBoolean("push_android_enable_trigger", false);
    }

    @Override
    protected SDSyncContentHandlerImpl getSDSyncContentHandler(short contentId, Z7ClientSyncDataStore dataStore, SDSyncServiceInfo syncServiceInfo, Z7ClientSyncTxLog syncTxLog) {
        EasSDSyncContentHandlerImpl syncContentHandler = null;
        
        // 257 gets the calendar handler and 258 the contacts handler; every other content id,
        // including the email id 256, gets the email handler.
        switch (contentId) {
        case 257:
            syncContentHandler = new EasCalendarSyncContentHandler(this, 
                    m_context,
                    SyncDefaults.Z7_SYNC_HANDLER_CLIENT,
                    null, dataStore, syncServiceInfo, syncTxLog, true);
            break;
        case 258:
            syncContentHandler = new EasContactsSyncContentHandler(this, 
                    m_context,
                    SyncDefaults.Z7_SYNC_HANDLER_CLIENT,
                    null, dataStore, syncServiceInfo, syncTxLog, true); 
            break;    

        default:
            syncContentHandler =  new EasEmailSyncContentHandler(this, 
                    m_context,
                    SyncDefaults.Z7_SYNC_HANDLER_CLIENT,
                    null, dataStore, syncServiceInfo, syncTxLog, true);
            break;
        }

        return syncContentHandler;
    }

    @Override
    public String toString() {
        return "[EASAccount][" + m_name + " id:" + m_id + "]";
    }
    
    /** {@inheritDoc} */
    @Override
    protected Z7ClientSettingsMediator createSettingsMediator(ClientContext context, TransportAddress endPointAddress) {
        // The mediator is created first, then given a setup handler whose callbacks forward
        // service events back to this account.
        Z7ClientSettingsMediator settingMediator = internalCreateSettingsMediator(context, endPointAddress);
        settingMediator.setServiceSetupHandler(createServiceSetupHandler());
        return settingMediator;

    }

    Z7ClientSettingsMediator internalCreateSettingsMediator(ClientContext context, TransportAddress endPointAddress) {
        return new EASClientSettingsMediator(context, this, endPointAddress);
    }
    
    EASServiceSetupHandler createServiceSetupHandler() {
        return new EASServiceSetupHandler();
    }
    
    /**
     * Forwards each setup callback to the matching method of the enclosing account, except
     * getServiceState, which answers locally.
     */
    private final class EASServiceSetupHandler implements ServiceSetupHandler {

        public void settingsPacketReceived() {
            EASAccount.this.settingsPacketReceived();
        }

        public Result setServiceState(short contentId, short serviceState) {
            return EASAccount.this.setServiceState(contentId, serviceState);
        }

        public Result processServiceStateChange(short serviceId, short state) {
            return EASAccount.this.processServiceStateChange(serviceId, state);
        }

        public Result processServiceAdvertisement(List serviceList) {
            return EASAccount.this.processServiceAdvertisement(serviceList);
        }

        /**
         * The same -1 is returned for every content id.
         */
        public byte getServiceState(short contentId) {
            // Not used for EAS account
            return -1;
        }

        public Result buildServiceAdvertisement(List advertisedServices) {
            return EASAccount.this.buildServiceAdvertisement(advertisedServices);
        }

    }

    public ConnectionManager getConnectionManager() {
        // Created on first use; the stored device id is applied only at creation, so a later
        // change in preferences does not reach an existing manager.
        if (mConnectionManager == null) {
            mConnectionManager = new AndroidConnectionManager(m_context.getContext());
            String easDeviceId = getEasAccountPreferences().getEasDeviceId();
            if (easDeviceId != null) {
                mConnectionManager.getEasConnectionInfo().setDeviceId(easDeviceId);
            }
        }
        return mConnectionManager;
    }

    @Override
    public void activateService(short contentId, boolean commit) {
        // Just in case, clear current active requests and update states
        m_activeRequests.clear();
        // State 1 makes setServiceState schedule a sync of the syncable folders when the content
        // is calendar or contacts.
        setServiceState(contentId, (short) 1);
    }

    @Override
    public void pauseService(short contentId, boolean commit) {
        m_activeRequests.clear();
        // State 4, like state 0 below, makes setServiceState unsubscribe the target's folders from
        // the ping controller.
        setServiceState(contentId, (short) 4);
    }

    @Override
    public void disableService(short contentId, boolean commit) {
        m_activeRequests.clear();
        setServiceState(contentId, (short) 0);
    }

    @Override
    protected void holdServerUpdateContactsService(boolean val) {
        // Do nothing intentionally.
    }

    @Override
    public void updateServiceStatesFromExternalStates() {
        super.updateServiceStatesFromExternalStates();
        // Both request maps are emptied after the base update so no request made under the old
        // states stays queued.
        m_activeRequests.clear();
        m_pendingRequests.clear();
    }

    @Override
    protected void onPreferredTruncationTimeChanged(int oldValue, int newValue){
        super.onPreferredTruncationTimeChanged(oldValue, newValue);
        // check for mail updates when the old value was MAX or the truncation time grew
        if(oldValue==Integer.MAX_VALUE || oldValue < newValue){
            getTaskExecutor().submitCheckForUpdates(this, (short) 256, 2, null);
        }
    }
    
    @Override
    public Result setServiceState(short contentId, short sstate) {
        Z7Logger.v(TAG, "setServiceState");
        // The base class applies the state first; EAS folder work follows only when it did not
        // fail.
        Result res = super.setServiceState(contentId, sstate);

        if (!Result.Z7_FAILED(res)) {
            // Only 257 and 258 map to a sync target, so email and every other content id skip the
            // folder work.
            ExchangeSyncTask.SyncTarget syncTarget = getSyncTargetFromContentId(contentId);
            if (syncTarget != null) {

                switch (sstate) {
                case 0:
                case 4:
                    // removing service
                    List<Folder> folderList = getFolderListByTarget(syncTarget);
                    // All folders of the target are unsubscribed, syncable or not; an empty list
                    // gives an empty array.
                    getEasService().getPingController().unsubscribe(folderList.toArray(new Folder[folderList.size()]));
                    break;
                case 1:
                    // adding service
                    updateFolderSyncStatus(contentId);
                    List<Folder> folderSubscribeList = getSubscribedFolderList(syncTarget);
                    getEasEventHandler().scheduleSync(folderSubscribeList.toArray(new Folder[folderSubscribeList.size()]));
                    break;
                }
            }
        }

        return res;
    }


    private void updateFolderSyncStatus(short serviceId) {
        Z7ClientSyncDataStore dataStore = m_cache.getDataStore(serviceId);
        dataStore.updateFolderSyncModes();
    }

    /**
     * getSubscribedFolderList and getUnsubscribedFolderList split the same target list by
     * isSyncable, so each folder ends up in exactly one of them.
     */
    private List<Folder> getSubscribedFolderList(
            ExchangeSyncTask.SyncTarget syncTarget) {
        List<Folder> folderList = new ArrayList<Folder>(1);

        for (Folder folder : getFolderListByTarget(syncTarget)) {
            if (folder.isSyncable()) {
                folderList.add(folder);
            }
        }
        return folderList;
    }

    private List<Folder> getUnsubscribedFolderList(
            ExchangeSyncTask.SyncTarget syncTarget) {
        List<Folder> folderList = new ArrayList<Folder>(1);

        for (Folder folder : getFolderListByTarget(syncTarget)) {
            if (!folder.isSyncable()) {
                folderList.add(folder);
            }
        }
        return folderList;
    }

    /**
     * Folder lists always come from the serializer held in the account preferences.
     */
    private List<Folder> getFolderListByTarget(ExchangeSyncTask.SyncTarget syncTarget) {
        FolderSerializer fs = getEasAccountPreferences().getFolderSerializer();
        return fs.getFoldersByContentTarget(syncTarget);
    }

    private ExchangeSyncTask.SyncTarget getSyncTargetFromContentId(
            short serviceId) {
        ExchangeSyncTask.SyncTarget syncTarget = null; 
        switch (serviceId) {
        case 257:
            syncTarget = ExchangeSyncTask.SyncTarget.Calendar;
            break;
        case 258:
            syncTarget = ExchangeSyncTask.SyncTarget.Contacts;
            break;
        default:
            break;
        }
        return syncTarget;
    }

    @Override
    protected void clearCalendarDataOnServiceEnable() {
        // don't do anything
    }

    @Override
    public void createServiceStates(byte[] services) {
        super.createServiceStates(services);
    }

    public EASAccountPreferences getEasAccountPreferences() {
        // Created and filled with default settings only once; deleteAccountData resets the field
        // so the next call builds a fresh instance.
        if (mEASAccountPreferences == null) {
            mEASAccountPreferences = new EASAccountPreferences(m_context.getContext(), this);
            mEASAccountPreferences.initDefaultSettings();
        }
        return mEASAccountPreferences;
    }

    public EasEventHandler getEasEventHandler() {
        // Created on first use; deleteAccountData sets it to null so a later call builds a new
        // handler.
        if (mEasEventHandler == null) {
            mEasEventHandler = new EasEventHandler(this);
        }
        return mEasEventHandler;
    }

    public IActiveSyncService getActiveSyncService() {
        // Null until finalizeLoginProcess has created the service.
        return mAsService;
    }

    @Override
    public void finalizeLoginProcess(ResponseListener relayLoginListener,
            List<Short> services, FeedEntry serviceParameters,
            boolean isFirstRegistration) {
        // Saved before the try block, so a failure here propagates to the caller instead of going
        // through handleProvisioningFailed.
        m_context.getSystemDataCache().saveOrUpdateDbAccount(this);
        try {
            Z7Logger.d(TAG, "finalizeLoginProcess");
            // A non-null list passed by the caller is changed in place.
            if (services == null) {
                services = new ArrayList<Short>(5);
            }

            // Each of 256, 257, 258 and 261 is added only when missing, so no id is added twice.
            if (!services.contains((short) 256)) {
                services.add((short) 256);
            }

            if (!services.contains((short) 257)) {
                services.add((short) 257);
            }

            if (!services.contains((short) 258)) {
                services.add((short) 258);
            }

            if (!services.contains((short) 261)) {
                services.add((short) 261);
            }

            // After this block 292 is in the list exactly when the server settings enable IAS:
            // removed if present but disabled, added if missing but enabled.
            if (services.contains((short) 292)) {
                if (!m_context.getServerSettings().isIASEnabled()) {
                    Z7Logger.d(TAG, "IAS is not activated in branding. removing IAS service");
                    // Short.valueOf selects List.remove(Object); a plain short would widen to int
                    // and call remove(int index).
                    services.remove(Short.valueOf((short) 292));
                }
            } else {
                if (m_context.getServerSettings().isIASEnabled()) {
                    Z7Logger.d(TAG, "adding IAS service to the list of activating services");
                    services.add(Short.valueOf((short) 292));
                }
            }

            // For cross-reference purpose
            RelayLoginNotificationInfo relayLoginInfo = new RelayLoginNotificationInfo(relayLoginListener, services, serviceParameters, isFirstRegistration);

            ConnectionManager connectionManager;
            EasSyncService syncService = getEasService();

            // A null service means none exists yet for this account, so the setup below runs once
            // per service lifetime; logout destroys the service and the next call repeats it.
            if (syncService == null) {
                connectionManager = getConnectionManager();
                // The ActiveSync service and the sync service are both built over the same
                // connection manager.
                mAsService = new ExchangeActiveSyncServiceImpl(connectionManager);
                mResponseHandlerFactory = new Z7EasResponseHandlerFactory(this);
                // final local variable for access from anonymous listener class
                final EasSyncService easSyncService = EasSyncServiceFactory.getInstance().createEasService(connectionManager, getAccountId());
                syncService = easSyncService;
                // Ping events are handed to the event handler through this listener.
                mPingListener = new PingListenerImpl(getEasEventHandler());
                // set final local variable for access from anonymous listener class
                final IPingController pingController = easSyncService.getPingController();
                //subscribe to ping events
                pingController.setPingListener(mPingListener);
                //set connection event listener
                if(mConnectionEventListener != null) {
                    m_context.removeConnectionEventListener(mConnectionEventListener);
                }
                // isConnected starts false and connectionType null, so the first event always
                // counts as a change and resets the ping timeout.
                mConnectionEventListener = new ConnectionEventListener() {
                    boolean isConnected;
                    Network.ConnectionType connectionType;
                    @Override
                    public void onConnectionEvent(boolean connected, Network.ConnectionType newConnectionType) {
                        // Any change of connected flag or network type resets the ping timeout,
                        // for example moving from Wi-Fi to mobile data while staying connected.
                        if (isConnected != connected || connectionType != newConnectionType){
                            pingController.resetPingTimeout();
                        }

                        isConnected = connected;
                        connectionType = newConnectionType;

                        // Work is done only on edges tracked by mNetworkAvailable, so repeated
                        // events with the same connectivity do not restart or stop push.
                        if (connected && newConnectionType != Network.ConnectionType.NOT_CONNECTED) {
                            // connection is not lost. Push still can be used
                            if (!mNetworkAvailable) {
                                // disconnect state was just changed
                                mNetworkAvailable = true;
                                easSyncService.getConnector().networkAvailable(true);
                                // enablePush also takes the wake lock and schedules a folder sync,
                                // so reconnecting catches up on changes missed while offline.
                                if (mPushEnabled) {
                                    // if push was enabled and network status changed (from disconnect to connected), we want to start push.
                                    enablePush(easSyncService);
                                }
                            }
                        } else {
                            // no connectivity - disable push
                            if (mNetworkAvailable) {
                                // disconnect state was just changed, push connections close
                                mNetworkAvailable = false;
                                easSyncService.getConnector().networkAvailable(false);
                                // mPushEnabled is left as it was, so the next connected edge
                                // starts push again if it was wanted.
                                disablePush(easSyncService);
                            }
                        }
                    }
                };
                m_context.addConnectionEventListener(mConnectionEventListener);
                // The endpoint state is registered as an observer of EAS traffic on the new
                // connector.
                syncService.getConnector().addEasTrafficObserver(getEndpointState());
            }

            // On first registration push is wanted; without network only the flag is set, and the
            // connectivity listener starts the ping later.
            if (isFirstRegistration) {
                mPushEnabled = true;
                if (mNetworkAvailable) {
                    syncService.getPingController().enablePush();
                }
            }

            // Host, login, password and SSL trust are copied on every call, so changed account
            // values reach the connection each time.
            EasConnectionInfo easConnectionInfo = syncService.getConnectionInfo();
            easConnectionInfo.setHostName(m_url);
            easConnectionInfo.setLogin(m_username);
            easConnectionInfo.setPassword(getPassword());
            easConnectionInfo.setTrustSsl(m_doCerts);
            ProvisionData provisionData = getEasAccountPreferences().getAccountPolicies();
            // With no stored policies the policy key is set to null.
            easConnectionInfo.setPolicyKey(provisionData == null ? null : provisionData.getPolicyKey());
            if (isFirstRegistration) {
                getEasAccountPreferences().setEasDeviceId(easConnectionInfo.getDeviceId());
            }

            // First registration or status 4 goes through validation with preference status 0; any
            // other account takes status 3, restores its stored protocol version and commands, and
            // goes straight to folder sync.
            if (isFirstRegistration || m_accountStatus == 4) {
                // No EAS account settings were initialized
                getEasAccountPreferences().setAccountStatus(0);
                getEasEventHandler().scheduleValidateAccount(relayLoginInfo);
            } else {
                setStatus((byte) 3);

                easConnectionInfo.setProtocolVersion(getEasAccountPreferences().getEasProtocolVersion());
                easConnectionInfo.setupSupportedCommands(getEasAccountPreferences().getSupportedCommands());

                getEasEventHandler().scheduleFolderSync(null);
            }
            getEndpointState().setAlwaysOnline(isAlwaysOnline());
        } catch (Exception e) {
            e.printStackTrace();
            handleProvisioningFailed(new Failure(ErrorCode.Z7_ERR_INTERNAL_ERROR, Result.Z7_E_FAIL, e.getMessage(), e));
        }
    }

    @Override
    protected boolean isServiceSupported(short contentId) {
        // Content 261 is reported unsupported when the connection info says GAL is not supported;
        // this needs the EAS service to exist.
        if (contentId == 261
                && !getEasService().getConnectionInfo().isGalSupported()) {
            return false;
        } else {
            return super.isServiceSupported(contentId);
        }
    }

    @Override
    protected void initAccountFeatures() {
        // The HTML feature is added only when the server connection reports HTML support.
        if (getEasService().getConnectionInfo().supportsHtml()) {
            addHtmlFeature();
        }
    }

    public boolean isHotmail() {
        return getEasService().getConnectionInfo().isHotmail();
    }

    /**
     * Handles case when Provisioning request failed.
     * Logout from account and notify UI that login process was failed.
     * @param err Error that is reported to the UI
     */
    public void handleProvisioningFailed(Failure err) {
        // Logout runs first, removing the connectivity listener and destroying the EAS service
        // before the client is told.
        logout();

        Bundle bundle = new Bundle();
        // The error code's hashCode serves as the numeric code both in the ErrorResult and in the
        // callback.
        bundle.putParcelable("errorResult", new ErrorResult(err.getErrorCode().hashCode(), err.getMessage(), err.getDescription()));

        CallbackHandler callbackHandler = getServiceContext().getCallbackHandler();
        callbackHandler.dispatchCallback(
                callbackHandler.obtain(CallbackType.SystemCallbackType.Z7_CALLBACK_PROVISIONING_FAILED.getEventId(),
                        err.getErrorCode().hashCode(), 0, null, bundle), getClientId());
        // With status 1 this also removes the account that was never registered.
        notifyEasLoginProcessFinished(false);
    }

    @Override
    public void notifyLoginProcessFinished(boolean success) {
        // Outside status 4 this call is ignored; the EAS flow ends login through
        // notifyEasLoginProcessFinished instead.
        if (m_accountStatus == 4) {
            super.notifyLoginProcessFinished(success);
        }
    }

    public void finalizeEasLoginProcess(RelayLoginNotificationInfo relayLoginInfo) {
        // Completes the base login with the values saved when finalizeLoginProcess started
        // validation, then marks the account with status 3.
        super.finalizeLoginProcess(relayLoginInfo.getRelayLoginListener(),
                relayLoginInfo.getServices(), relayLoginInfo.getServiceParameters(), relayLoginInfo.isFirstRegistration());

        setStatus((byte) 3);
    }

    /**
     * Stops account registration process.
     * @param success True to finish registration process. False if something wrong happened during New Account registration (e.g. wrong credentials)
     */
    public void notifyEasLoginProcessFinished(boolean success) {
        // Only a failed login of an account in status 1 removes it; the base notification is sent
        // in every case.
        if (!success && m_accountStatus == 1) {
            // Remove unregistered account
            remove();
        }
        super.notifyLoginProcessFinished(success);
    }

    @Override
    public void updateEmailFolderSyncMode(Map<Integer, Boolean> folderSyncModes) {
        // After the base update, each Z7 folder id is mapped to its EAS folder, its mode is stored
        // in the serializer, and email subscriptions are refreshed.
        super.updateEmailFolderSyncMode(folderSyncModes);

        Map<Folder, Boolean> emailFolderSyncModes = new HashMap<Folder, Boolean>();

        FolderMapper folderMapper = new FolderMapper(this);

        for (int folderId : folderSyncModes.keySet()) {
            // The lookup goes through the folder mapper's server key, so the result depends on
            // that mapping.
            Folder folder = findFolderByZ7ID(new Z7MailFolderIdentifier(folderId, 0), folderMapper);
            emailFolderSyncModes.put(folder, folderSyncModes.get(folderId));
        }

        updateFolderSyncModes(emailFolderSyncModes);

        updateFolderSubscriptions(ExchangeSyncTask.SyncTarget.Email);
    }

    /**
     * Non-syncable folders are unsubscribed from the ping controller first, then a sync is
     * scheduled for the syncable ones; an empty list skips its step.
     */
    private void updateFolderSubscriptions(ExchangeSyncTask.SyncTarget syncTarget) {

        // unsubscribe from all folders that are not syncable
        List<Folder> foldersToUnsubscribe = getUnsubscribedFolderList(syncTarget);
        if (!foldersToUnsubscribe.isEmpty()) {
            getEasService().getPingController().unsubscribe(foldersToUnsubscribe);
        }

        List<Folder> foldersToSync = getSubscribedFolderList(syncTarget);
        if (!foldersToSync.isEmpty()) {
            getEasEventHandler().scheduleSync(foldersToSync);
        }
    }

    /**
     * Each mode is written into the serializer held by the preferences, so getSubscribedFolderList
     * reads the new values.
     */
    private void updateFolderSyncModes(Map<Folder, Boolean> folderSyncModes) {
        FolderSerializer fs = getEasAccountPreferences().getFolderSerializer();

        for (Map.Entry<Folder, Boolean> entry : folderSyncModes.entrySet()) {
            Folder folder = entry.getKey();

            fs.setFolderSyncMode(folder, entry.getValue());
        }
    }

    @Override
    public void updateCalendarFolderSyncMode(Map<Z7CalendarFolderIdentifier, Boolean> newFolderSyncModes, boolean updateSubscriptions) {
        // Only real changes are kept: a found folder whose new non-null mode differs from its
        // current one.
        super.updateCalendarFolderSyncMode(newFolderSyncModes, updateSubscriptions);

        FolderMapper folderMapper = new CalendarFolderMapper(this);
        Map<Folder, Boolean> newSyncModes = new HashMap<Folder, Boolean>();
        for (Z7CalendarFolderIdentifier id: newFolderSyncModes.keySet()) {
            Folder folder = findFolderByZ7ID(id, folderMapper);
            Boolean newFolderSyncMode = newFolderSyncModes.get(id);
            // Comparing a Boolean with a boolean unboxes it; for example a syncable folder with
            // new mode true is skipped, and one with false is recorded.
            if (newFolderSyncMode != null && folder != null && newFolderSyncMode != folder.isSyncable()) {
                newSyncModes.put(folder, newFolderSyncModes.get(id));
            }
        }
        // Nothing is stored or resubscribed when no folder changed, and resubscription also
        // requires updateSubscriptions.
        if (!newSyncModes.isEmpty()) {
            updateFolderSyncModes(newSyncModes);
            if (updateSubscriptions) {
                updateFolderSubscriptions(ExchangeSyncTask.SyncTarget.Calendar);
            }
        }
    }

    public EasSyncService getEasService() {
        // The service is looked up in the factory by m_id on every call rather than cached.
        return EasSyncServiceFactory.getInstance().getEasService(m_id);
    }

    public IZ7AppointmentDao getAppointmentDao() {
        // Each call builds a new DAO over the calendar store for content 257.
        return new Z7AppointmentDaoImpl((Z7ClientCalendarSyncDataStore)getCache().getSyncDataStore((short) 257));
    }

    public Z7ClientMailSyncDataStore getEmailSyncDataStore() {
        Z7ClientSyncDataStore ds = getCache().getDataStore((short) 256);
        // A missing email store is created together with its sync handler, then read again.
        if ( ds == null) {
            initDataStoreAndSyncHandler((short) 256);
            ds = getCache().getDataStore((short) 256);
        }
        return (Z7ClientMailSyncDataStore) ds;
    }

    private Folder findFolderByZ7ID(ItemIdentifier folderId, FolderMapper folderMapper) {
        // The mapper turns the Z7 identifier into the EAS server key, and the serializer looks the
        // folder up by that key.
        String serverKey = folderMapper.getEasServerKey(folderId);
        return getEasAccountPreferences().getFolderSerializer().getFolder(serverKey);
    }

    public void handleSuccessfulConnection() {
        // The same lock as scheduleEasReconnect and its alarm, so a success and a pending
        // reconnect cannot interleave.
        synchronized(mReconnectionInterval) {
            mIsOnline = true;
            updateOnlineState();
            // Resetting the interval makes the next failure start the backoff from the beginning.
            mReconnectionInterval.reset();
            if (mReconnectScheduled) {
                // Clearing the flag makes an already armed reconnect alarm return without running
                // a folder sync.
                mReconnectScheduled = false;
                Z7Logger.d(TAG, "Scheduled EAS reconnect skipped after successful connection");
            }
        }
    }

    @Override
    public ContentValues createMeetingResponse(int folderId, int msgId, int type, String subject) {
        return super.createMeetingResponse(folderId, msgId, type, subject, 0);
    }

    public void schedulePingTimeoutEvent(long estimatedDelay) {
        // The seconds value uses integer division, so a delay of 95500 ms is logged as 95s.
        Z7Logger.d(TAG, "Scheduling Ping timeout... delay=" + estimatedDelay + "ms (" + estimatedDelay/1000 + "s)");
        // The delay is stored before re-arming so the callback, reused or new, reads this value.
        mEasPingTimeoutSource.setDelay(estimatedDelay);
        mEasPingTimeoutCallback = scheduleDelayedTaskWithAlarmManager(mEasPingTimeoutCallback, ALARM_TASK_EAS_PING_TIMEOUT, new Runnable() {
            public void run() {
                Z7Logger.d(TAG, "EAS ping timeout triggered. restarting ping...");
                // The wake lock is taken before the failed ping is restarted.
                getConnectionManager().getWakeLock().acquire();
                getEasService().restartFailedPing();
            }
        }, mEasPingTimeoutSource);
    }

    public void cancelPingTimeoutEvent() {
        // Only an existing, enabled callback is disabled; the object is kept so a later schedule
        // re-arms it.
        if(mEasPingTimeoutCallback != null && mEasPingTimeoutCallback.isEnabled()) {
            Z7Logger.i(TAG, "Cancelling ping timeout alarm...");
            mEasPingTimeoutCallback.disable();
        }
    }

    /**
     * Main hook of retry email sync feature.
     * Reconnection could be caused by any EAS sync failures.
     */
    public void scheduleEasReconnect() {
        Z7Logger.d(TAG, "Scheduling EAS reconnect...");
        // The ping timeout and delayed ping are cancelled so they cannot fire during the reconnect
        // wait.
        cancelPingTimeoutEvent();
        cancelDelayedPing();
        // getSyncContentHandler creates the email handler if it is missing, so the cast applies to
        // a handler that exists.
        EasEmailSyncContentHandler emailSyncContentHandler = (EasEmailSyncContentHandler) getSyncContentHandler((short) 256);
        emailSyncContentHandler.unmarkProcessingAdds();
        synchronized(mReconnectionInterval) {
            mReconnectScheduled = true;
            // Each call takes the next backoff value, and the comparison below unboxes it.
            Long delay = mReconnectionInterval.get();
            if (delay > IS_ONLINE_TIMEOUT) {
                mIsOnline = false;
                updateOnlineState();
            }
            mEasReconnectDelaySource.setDelay(delay);
            Z7Logger.i(TAG, "EAS reconnect delay=" + delay + "ms (" + delay/1000 + "s)");
            // The wake lock is let go during the wait; the alarm runnable acquires it again before
            // the folder sync.
            getConnectionManager().getWakeLock().release();
            mEasReconnectCallback = scheduleDelayedTaskWithAlarmManager(mEasReconnectCallback, ALARM_TASK_EAS_RECONNECT, new Runnable() {
                public void run() {
                    // Checking and clearing under the shared lock lets a connection that succeeded
                    // before the alarm cancel this sync.
                    synchronized(mReconnectionInterval) {
                        if (!mReconnectScheduled) {
                            // was arrived too early or too lately (after successful connect)
                            return;
                        }
                        mReconnectScheduled = false;
                    }
                    Z7Logger.d(TAG, "EAS reconnect triggered. Starting folder sync...");
                    getConnectionManager().getWakeLock().acquire();
                    getEasEventHandler().scheduleFolderSync(null);
                }
            }, mEasReconnectDelaySource);            
        }
    }

    /**
     * Schedules deferred ping and releases wakelock.
     */
    public void scheduleDelayedPing() {
        Z7Logger.i(TAG, "Scheduling delayed ping. timeout="+ DELAYED_PING_TIMEOUT + "ms " +
                    "(" + DELAYED_PING_TIMEOUT / 1000 + "s)");
        // The wake lock is let go for the 480000 ms (480 s) wait and acquired again only when the
        // alarm finds a ping controller.
        getConnectionManager().getWakeLock().release();
        mDelayedPingCallback = scheduleDelayedTaskWithAlarmManager(mDelayedPingCallback, ALARM_TASK_DELAYED_PING, new Runnable() {
            public void run() {
                Z7Logger.i(TAG, "Delayed ping alarm triggered");
                // The service is looked up at fire time, so an account removed in the meantime is
                // only logged.
                EasSyncService syncService = EasSyncServiceFactory.getInstance().getEasService(getAccountId());
                if (syncService != null && syncService.getPingController() != null) {
                    getConnectionManager().getWakeLock().acquire();
                    syncService.getPingController().start();
                } else {
                    Z7Logger.d(TAG, "account was probably deleted. Cannot find sync service or ping controller");
                }
            }
        }, mDelayedPingSource);
    }

    /**
     * Cancels pending delayed ping for current account
     */
    public void cancelDelayedPing() {
        if(mDelayedPingCallback != null && mDelayedPingCallback.isEnabled()) {
            Z7Logger.i(TAG, "Pending delayed ping found. disabling...");
            mDelayedPingCallback.disable();
        }
    }

    public InactivityCallback scheduleDelayedTaskWithAlarmManager(InactivityCallback existingInactivityCallback,
                                                                    final String name,
                                                                    final Runnable task,
                                                                    Source<Long> delaySource) {
        // The delay is read through delaySource, so callers set it before calling this.
        Z7Logger.i(TAG, "Scheduling delayed task with alarm: " + name);
        InactivityCallback newInactivityCallback;
        // A new callback wraps the task with a log line; on reuse the existing callback keeps the
        // task and name from its creation, and the task and name given here are not used.
        if (existingInactivityCallback == null) {
            InactivityHandler inactivityHandler = getServiceContext().getInactivityHandler();
            newInactivityCallback = inactivityHandler.createInactivityCallback(name, delaySource, new Runnable() {

                public void run() {
                    Z7Logger.i(TAG, "EAS Alarm triggered: " + name);
                    task.run();
                }
            });
            // onActivityObserved starts the countdown for a new callback and restarts it for a
            // reused one.
            newInactivityCallback.onActivityObserved();
        } else {
            existingInactivityCallback.onActivityObserved();
            newInactivityCallback = existingInactivityCallback;
        }
        return newInactivityCallback;
    }

    @Override
    public UidGenerator getUidGenerator() {
        return EasUidGenerator.getInstance();
    }

    public IEasResponseHandlerFactory getResponseHandlerFactory() {
        // Null until finalizeLoginProcess creates the factory.
        return mResponseHandlerFactory;
    }

    @Override
    protected Consumer getReportHandler() {
        // The check is repeated inside the class lock so concurrent callers build at most one
        // handler; once reporting is off, the outer test skips the lock.
        if (mReportHandler == null && sReportingEnabled) {
            synchronized (EASAccount.class) {
                if (mReportHandler == null) {
                    sReportingEnabled = PreferencesProvider.getGlobalSharedPreferences(
                            getServiceContext().getContext()).getInt(
                            KEY_EAS_REPORTING_ENABLED, 1) == 1;
                    if (sReportingEnabled) {
                        mReportHandler = initReportHandler();
                    }
                }
            }
        }
        return mReportHandler;
    }

    private Consumer initReportHandler() {
        // initialize EAS entity mappers 
        EasReportingEntityMapper.init();

        // Create handler taking account Id into account
        SQLiteReportHandler reportHandler = new AccountReportHandler(getServiceContext().getContext(), m_id);

        SchedulerReportExecutor executor = new SchedulerReportExecutor(this, getServiceContext().getTaskManager());

        ActivityTransport transport = getServiceContext().getConnectionManager().getTransport().getTransport();
        // The controller joins the scheduler executor, a protocol over the current transport, and
        // the handler; (byte) m_id keeps only the low eight bits of the id.
        ReportController agent = new ReportController(executor, new SevenTPReportProtocol(transport,
                ConnectionContext.g_NOCId, (byte) m_id), reportHandler);

        // add reporting strategies
        agent.addStrategy(ReportConnectionStrategyFactory.getConnectionStrategy(getServiceContext().getConnectionManager()));

        // The SQLite handler, not the controller, is returned as the consumer.
        return reportHandler;
    }

    @Override
    public void deleteEmails(List<Z7EmailId> z7EmailIds) {
        AccountDataCache cache = getCache();
        Z7ClientMailSyncDataStore syncDataStore = getEmailSyncDataStore();
        // An empty list does nothing; otherwise each id with a map entry is removed from the cache
        // map, then all ids are deleted locally in one call.
        if (!z7EmailIds.isEmpty()) {
            for( Z7EmailId id: z7EmailIds) {
                final Z7SyncMapItem mapItem = syncDataStore.getMapItem(id);
                if (mapItem != null) {
                    // Remove record from the MAP
                    cache.itemDeleted(mapItem);                    
                }
            }
            syncDataStore.deleteEmailsLocally(z7EmailIds);
        }
    }

    @Override
    public void deleteAccountData() {
        // Preference data is cleared and both cached objects dropped, so later getters build fresh
        // ones before the base deletion runs.
        getEasAccountPreferences().clearAccountData();
        mEASAccountPreferences = null;
        mEasEventHandler = null;
        super.deleteAccountData();
        // Security policies are reduced after the account data is gone.
        PolicyFactory.getSecurityPolicy(getServiceContext().getContext()).reducePolicies(getServiceContext());
    }

    @Override
    public int logout() {
        // The connectivity listener is removed before the service is destroyed, so no event
        // reaches a torn-down service.
        if (mConnectionEventListener != null) {
            m_context.removeConnectionEventListener(mConnectionEventListener);
        }
        // destroy EAS service
        EasSyncServiceFactory.getInstance().destroyService(this.m_id);
        return super.logout();
    }

    public void resetPoliciesAccepted() {
        mPoliciesApprovalStatus = POLICIES_APPROVAL_STATUS_NOT_DEFINED;
    }

    public void setPoliciesDownloadPending() {
        mPoliciesApprovalStatus = POLICIES_DOWNLOAD_PENDING;
    }

    public boolean isPoliciesDownloadPending() {
        return mPoliciesApprovalStatus == POLICIES_DOWNLOAD_PENDING;
    }

    public boolean currentPoliciesAccepted() {
        // The policy check runs only from NOT_DEFINED; PENDING and NOT_ACCEPTED return false with
        // no recheck until resetPoliciesAccepted.
        if (mPoliciesApprovalStatus == POLICIES_APPROVAL_STATUS_NOT_DEFINED) {
            ProvisionData policies = getEasAccountPreferences().getAccountPolicies();
            // Missing policies count as accepted without asking the security policy.
            if (policies == null) {
                // no policies available, policy set to NONE
                mPoliciesApprovalStatus = POLICIES_APPROVAL_STATUS_ACCEPTED;
            } else {
                SecurityPolicy sp = PolicyFactory.getSecurityPolicy(getServiceContext().getContext());
                if (sp.isActive(policies.getPolicySet(), null, getServiceContext())) {
                    mPoliciesApprovalStatus = POLICIES_APPROVAL_STATUS_ACCEPTED;
                } else {
                    mPoliciesApprovalStatus = POLICIES_APPROVAL_STATUS_NOT_ACCEPTED;
                }
            }
        }
        return mPoliciesApprovalStatus == POLICIES_APPROVAL_STATUS_ACCEPTED;
    }

    public DeviceInformation getDeviceInfo() {
        // Profile keys map to fields as the setters show: 103 model, 6 and 7 OS name and version
        // joined with a space, 104 IMEI, 105 phone number.
        DeviceInfoMessage profile = m_context.getTransportSettings().getProfile();
        DeviceInformation devInfo = new DeviceInformation();
        devInfo.setModel(profile.getString(103));
        String os = profile.getString(6);
        String osVersion = profile.getString(7);
        devInfo.setOs(os + " " + osVersion);
        devInfo.setOsLanguage(Locale.getDefault().getLanguage());
        devInfo.setImei(profile.getString(104));
        String model = profile.getString(103);
        // The manufacturer is prefixed unless the model already starts with it; for example
        // manufacturer ABC and model X1 give ABC X1, while model ABC X1 stays as it is.
        if (!model.startsWith(Build.MANUFACTURER)) {
            devInfo.setFriendlyName(Build.MANUFACTURER + " " + model);
        } else {
            devInfo.setFriendlyName(model);
        }
        devInfo.setPhoneNumber(profile.getString(105));
        return devInfo;
    }

    @Override
    public void setPassword(String hash) {
        // The base stores the password; it then reaches the live connection info only if the
        // ActiveSync service exists, and otherwise finalizeLoginProcess copies it later.
        super.setPassword(hash);
        IActiveSyncService easService = getActiveSyncService();
        if (easService != null) {
            EasConnectionInfo easConnectionInfo = easService.getConnectionManager().getEasConnectionInfo();
            easConnectionInfo.setPassword(getPassword());
        }
    }

    @Override
    public AttachmentDownloader getAttachmentDownloader() {
        // Created on first use and reused afterwards.
        if (mAttachmentDownloader == null) {
            Z7Logger.i(TAG, "creating new EASAttachmentDownloader...");
            mAttachmentDownloader = new EASAttachmentDownloaderImpl(this);
        }
        return mAttachmentDownloader;
    }

    @Override
    public boolean isExtraFeatureAvailable(String featureName, short contentId) {
        Z7Logger.v(TAG, "Checking extra feature '" + featureName + "' availability for content " + contentId);
        // The sender-name feature is always off for email content 256; every other case is decided
        // by the base class.
        if (isEasDisabledFeature(featureName, contentId)) {
            return false;
        }
        return super.isExtraFeatureAvailable(featureName, contentId);
    }

    private boolean isEasDisabledFeature(String featureName, short contentId) {
        return contentId == 256 && "sender-name".equals(featureName);
    }
    
    public TaskManager getScheduler() {
        return getServiceContext().getTaskManager();
    }

    /**
     * Warning! Lazily creates SyncContentHandler. consider Account mustn't be deactivated.   
     * @param contentId
     * @return ContentHandler or null
     */
    @Override
    public Z7SyncContentHandler getSyncContentHandler(short contentId) {
        // A missing handler is created through the synchronized initDataStoreAndSyncHandler, so
        // this may create data stores on first use.
        Z7SyncContentHandler contentHandler = super.getSyncContentHandler(contentId);
        return contentHandler == null ? initDataStoreAndSyncHandler(contentId) : contentHandler;
    }

    @Override
    public LegacyTaskExecutor getTaskExecutor() {
        return mTaskExecutor;
    }

    @Override
    public ConnectionListener getEndpointStateConnectionListener() {
        if (mEndpointStateConnectionListener == null) {
            // This listener switches push directly on every connect and disconnect, with no memory
            // of the earlier push state.
            mEndpointStateConnectionListener = new ConnectionListener() {
                @Override
                public void onDisconnect() {
                    changePushMode(false);
                }

                @Override
                public void onConnect() {
                    changePushMode(true);
                }
            };
        }
        return mEndpointStateConnectionListener;
    }

    private void changePushMode(boolean enablePush) {
        // The online state is updated before any push change, even when the service is missing.
        updateOnlineState();
        EasSyncService syncService = getEasService();
        if (syncService == null) {
            Z7Logger.w(TAG, "CANNOT STOP OR START PING! EAS account seems to be removed!");
        } else {
            // Enabling acts only when push is off and disabling only when it is on; for example
            // with push off, enable sets the flag and starts a ping only with network.
            if (shouldEnablePush(enablePush)) {
                mPushEnabled = true;
                if (mNetworkAvailable) {
                    enablePush(syncService);
                }
            } else if (shouldDisablePush(enablePush)) {
                mPushEnabled = false;
                disablePush(syncService);
            }
        }
    }

    protected void disablePush(EasSyncService syncService) {
        syncService.getPingController().disablePush();
    }

    protected void enablePush(EasSyncService syncService) {
        // The wake lock is taken first, then push starts and a folder sync is scheduled to catch
        // up.
        getConnectionManager().getWakeLock().acquire();
        syncService.getPingController().enablePush();
        getEasEventHandler().scheduleFolderSync(null);
    }

    protected boolean shouldDisablePush(boolean enablePush) {
        return !enablePush && mPushEnabled;
    }

    protected boolean shouldEnablePush(boolean enablePush) {
        return enablePush && !mPushEnabled;
    }

    @Override
    public Result processServiceStateChange(short serviceId, short newServiceState) {
        // State 1 of service 292 stores IAS as enabled and wraps the ping controller; any other
        // state stores it as disabled but does not call switchOffIASService.
        if (292 == serviceId) {
            if (newServiceState == 1) {
                getEasAccountPreferences().setIASEnabled(true);
                switchOnIASService();
            } else {
                getEasAccountPreferences().setIASEnabled(false);
            }
        }
        return super.processServiceStateChange(serviceId, newServiceState);
    }

    private void switchOnIASService() {
        EasSyncService syncService = getEasService();
        IPingController currentPingController = syncService.getPingController();

        Z7Logger.i(TAG, "Turning on IAS service. Default ping controller: " + currentPingController);

        // A controller that is already an IasPingController is left as is, so repeated calls do
        // not nest wrappers.
        if (currentPingController instanceof IasPingController) {
            Z7Logger.i(TAG, "The IAS service already switched on. Ignored. The current ping controller: " + currentPingController);
        } else {
            IasPingController iasPingController = new IasPingController(syncService, this);
            // The old controller is kept inside the new one, its subscribed folders are copied
            // over, and only then is the swap made.
            iasPingController.setDefaultPingController(currentPingController);
            iasPingController.subscribe(currentPingController.getSubscribedFolders());
            syncService.setPingController(iasPingController);

            Z7Logger.i(TAG, "The IAS service has been switched on. The new ping controller: " + iasPingController);
        }
    }

    public void switchOffIASService() {
        EasSyncService syncService = getEasService();

        Z7Logger.i(TAG, "Turning off IAS service.");
        IPingController currentPingController = syncService.getPingController();
        // The wrapped default controller is restored only when an IAS controller is active;
        // otherwise nothing changes.
        if (currentPingController instanceof IasPingController) {
            IPingController defaultPingController = ((IasPingController) currentPingController).getDefaultPingController();
            syncService.setPingController(defaultPingController);
            Z7Logger.i(TAG, "The IAS service has been switched off. The new ping controller: " + defaultPingController);
        } else {
            Z7Logger.i(TAG, "The IAS service already switched off. Ignored. The current ping controller: " + currentPingController);
        }
    }

    @Override
    public boolean isPushEnabled() {
        // This returns the online flag kept by handleSuccessfulConnection and
        // scheduleEasReconnect; the push flag itself is read through isEASPushEnabled.
        return mIsOnline;
    }

    public boolean isEASPushEnabled() {
        return mPushEnabled;
    }

    @Override
    public synchronized SDSyncContentHandlerImpl initDataStoreAndSyncHandler(short contentId) {
        return super.initDataStoreAndSyncHandler(contentId);
    }

    @Override
    public boolean supportsSeparateMailBodyUpload() {
        return false;
    }

    @Override
    public TaskQueue getTaskQueue(SDTask.Type type) {
        // The three relay task types use the base queue and every other type uses the EAS queue.
        return RELAY_TASKS.contains(type)
                ? super.getTaskQueue(type)
                : mEasTaskQueue;
    }

    /**
     * A mutable delay read by the inactivity callbacks; the no-argument form holds null until
     * setDelay is called.
     */
    static class AdjustableDelaySource implements Source<Long> {

        private Long mDelay;

        public AdjustableDelaySource() {
        }

        public AdjustableDelaySource(long initialDelay) {
            mDelay = initialDelay;
        }

        void setDelay(Long delay) {
            mDelay = delay;
        }

        @Override
        public Long get() {
            return mDelay;
        }
    }

}
