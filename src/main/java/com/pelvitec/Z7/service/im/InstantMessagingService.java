/*
 * Keeps one instant-messaging account's session state (operation mode, gateway status and own
 * presence) and mirrors its roster, messages, chats and presence into content providers and the
 * system contacts status table. Public calls mostly queue ImTask entries on taskScheduler, and
 * processTask runs each one by its state and type: it sends serialized requests through
 * sendRequest, or completes, finishes or times out the task. Incoming messages, roster edits and
 * offline transitions build a PendingImOperations batch per action and apply it once, then queue
 * roster-updated or new-message tasks that become callbacks and broadcast intents. Mode changes go
 * through setOperationModeWithReason, which applies the matching gateway status, queues the mode
 * request and persists the mode. The INACTIVITY_TIMER task drops mode 2 to 1, and the
 * OPERATION_MODE_CHANGE_TIMER task resends the mode request up to three times before marking the
 * gateway unreachable.
 */
package com.pelvitec.Z7.service.im;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.Z7.common.f.ValueHolder;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Chats;
import com.pelvitec.Z7.common.contract.ContactLists;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.common.contract.Messages;
import com.pelvitec.Z7.common.contract.Presence;
import com.pelvitec.Z7.common.contract.ProtocolType;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contact.ContactRecord;
import com.pelvitec.Z7.common.contact.PingContactsContract;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.Z7.service.account.AccountDataCache;
import com.pelvitec.Z7.service.account.SyncStoreBase;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.task.ClientScheduler;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.service.task.Task;
import com.pelvitec.Z7.service.task.TaskProcessor;
import com.pelvitec.Z7.service.task.TaskRequest;
import com.pelvitec.Z7.service.task.TaskState;
import com.pelvitec.Z7.servicebundle.ping.PingConstants;
import com.pelvitec.Z7.servicebundle.ping.PingUtils;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.AccountRef;
import com.pelvitec.Z7.shared.ImRosterAction;
import com.pelvitec.Z7.shared.IntProvider;
import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.Z7SettingKey;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.c.endpoint.Request;
import com.pelvitec.c.endpoint.ResultCallback;
import com.pelvitec.inactivity.InactivityCallback;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.PresenceList;
import com.pelvitec.token.Result;
import com.pelvitec.util.Serializer;
import com.pelvitec.im.GatewayStatusRequest;
import com.pelvitec.im.InstantMessage;
import com.pelvitec.protocol.OperationModeNames;
import com.pelvitec.im.OperationModeRequest;
import com.pelvitec.protocol.RosterEntryRequest;
import com.pelvitec.protocol.RosterSyncRequest;
import com.pelvitec.protocol.SubscriptionRequest;
import com.pelvitec.protocol.TextPayload;
import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.protocol.Z7RosterPresence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class InstantMessagingService extends SyncStoreBase
{
    /**
     * Log tag used by every log call in this class.
     */
    private static String TAG = "Z7ClientInstantMessagingService";
    /**
     * Projection shared by findOrCreateContact and loadContacts; contactFromCursor reads it by
     * index (0 _id, 1 username, 2 nickname, 3 contactList, 5 mode, 6 status, 7 resource_map, 8
     * unread, 9 contact, 10 to 12 the three subscription columns), so reordering or inserting
     * columns means updating those indexes too.
     */
    String[] contactColumns = { "_id", "username", "nickname",
            "contactList", "client_type", "mode", "status", "resource_map",
            "unread", "contact", "prefromSubscriptionStatus",
            "fromSubscriptionStatus", "toSubscriptionStatus"};

    /**
     * The only values isSupportedTask accepts; processTask itself handles any ImTask, since it
     * checks only that the type is an instance of ImTask.
     */
    public static ImTask[] imTaskTypes = new ImTask[]{
        ImTask.Z7_TASK_IM_SEND_MESSAGE,
        ImTask.Z7_TASK_IM_SEND_PRESENCE_UPDATE,
        ImTask.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE,
        ImTask.Z7_TASK_IM_MODIFY_ROSTER_ENTRY
    };
	
    // The timeout value for each IM request
    public static final int REQUEST_TIMEOUT = 60 * 1000;

    /**
     * Email of the chat the user has open; onInstantMessageReceived compares senders to it
     * case-insensitively and keeps that contact's unread count at 0 instead of incrementing it.
     */
    public String activeChatEmail = null;

    private Context context;

    private AvatarManager avatarManager;

    /**
     * Every asynchronous step of this class is queued here; it is an ImServiceTask built around
     * this service, so queued tasks come back through processTask.
     */
    TaskProcessor taskScheduler;

    /**
     * Starts at -1 so that the first setOperationMode call in start always differs and runs
     * applyOperationMode; afterwards 0 is the offline mode, 2 is the mode set on observed
     * activity, and 1 is the mode that inactivity drops 2 to and in which an online gateway is
     * reported as unknown.
     */
    private int operationMode;
    /**
     * folder.status as seen at the end of the previous handleClientNotification, used there to
     * detect the change from status 4 to status 3.
     */
    private int previousAccountStatus;
    /**
     * Starts OFFLINE; processGatewayStatus, setGatewayStatusInternal and the timer retry path
     * change it and queue a gateway notification, while handleClientNotification sets ONLINE
     * directly without one.
     */
    private ImGatewayStatus gatewayStatus;
    private ImCallbackHandler callbackHandler;
    private EngineBridge notifier;

    /**
     * Five-minute callback; updateInactivityTimer always disables it and re-arms it only while the
     * UI is not active.
     */
    private InactivityCallback inactivityTimer;
    /**
     * 45-second callback, armed only in mode 2 by startOperationModeTimer and disabled together
     * with a retry-count reset by cancelOperationModeTimer.
     */
    private InactivityCallback operationModeTimer;

    /**
     * While true, observed activity disables the inactivity timer without re-arming it, so the
     * session is not dropped to mode 1 while the UI is shown.
     */
    private boolean uiActive;

    // The current presence and the pending presence update not yet applied
    private Z7ImPresence currentPresence;
    /**
     * Filled by updatePresence or by the offline branch of NOTIFY_OPERATION_MODE, and consumed by
     * applyPendingPresence, which moves it into currentPresence and clears it. A later update
     * replaces a value that has not been applied yet; a second queued apply then finds null and
     * only logs.
     */
    private Z7ImPresence pendingPresence;

    /**
     * Counts mode-request resends after OPERATION_MODE_CHANGE_TIMER fires; at 3 the next timeout
     * marks the gateway UNREACHABLE. It is reset only by cancelOperationModeTimer.
     */
    private int retryCount = 0;

    // buddies whose presence was already written to the contacts provider
    private List syncedBuddies = new ArrayList();

    // save-thread flags set through setContactFlag, by user id; contact rows have no column for
    // them, so they are kept here for the life of the service
    private Hashtable contactFlags = new Hashtable();

    /**
     * Source of the default group name used by saveContact and of the avatar-loading flag passed
     * to AvatarManager.
     */
    private ImSettings imSettings;

    /**
     * Id of the most recently queued gateway notification task, -1 before the first;
     * scheduleGatewayNotification cancels this id before queuing a new one.
     */
    int gatewayNotificationTaskId = -1;

    long lastUpdateTime = 0L;

    /**
     * Settings last passed to login; the stored copies are what loadAccountSettings reads back.
     */
    AccountPreferences accountSettings;

    /**
     * Passed with every request in sendRequest so that server responses are routed back to this
     * service.
     */
    public ResultCallback taskCallback = new SendResultListener(this);

    /**
     * Wires the scheduler, both timers, the avatar manager and the callback handler, then rebuilds
     * the current presence from stored settings; start must run before the service changes mode or
     * talks to the gateway.
     */
    public InstantMessagingService(ClientContext service, AccountDataCache cache)
    {
        // The short 283 passed here is the same value sendRequest writes as the first field of
        // every Request it builds.
        super(service, cache.getAccount(), (short) 283);
        imSettings = service.getImSettings();
        ClientScheduler scheduler = new ClientScheduler(service);
        taskScheduler = new ImServiceTask(this, service, scheduler);
        InactivityHandler handler = service.getInactivityHandler();
        // 5 * 60 * 1000 = 300000 ms of inactivity before the callback fires.
        inactivityTimer = handler.createCallback("ImUserInactive",
                new ValueHolder(Long.valueOf(5 * 60 * 1000)), new InactivityTimerTask(this));
        // 45 * 1000 = 45000 ms to wait for a mode change before the timer callback fires.
        operationModeTimer = handler.createCallback("ImOperationMode",
            new ValueHolder(Long.valueOf(45 * 1000)), new OperationModeTimerTask(this));
        // -1 is never a real mode, so start's first setOperationMode(0) or setOperationMode(1)
        // always counts as a change.
        operationMode = -1;
        gatewayStatus = ImGatewayStatus.Z7_GATEWAY_OFFLINE;
        context = service.getContext();
        // Avatar work runs on the looper of the session's handler.
        avatarManager = new AvatarManager(this.context, folder.getSession().getHandler().getLooper(), imSettings
                .isLoadAvatarsEnabled(), folder, this);
        callbackHandler = new ImCallbackHandler(this);
        notifier = service.getEngineBridge();
        // Registers the callback handler for this account's source id; onInitialize repeats the
        // registration on the notifier field.
        notifier.register(callbackHandler, null, folder.getSourceId());

        // pick the presence from settings
        Integer presence = (Integer) getSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_PRESENCE_INTEGER);
        // getSetting returns -1 for an unset integer key, so -1 marks a first run; 7 is the
        // presence that updatePresence maps to operation mode 0.
        if (presence == null || presence == -1)
        { // new user
            presence = 7;
        }
        String statusText = (String) getSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_STATUS_STRING);

        Integer inactivePresence = (Integer) getSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_INACTIVE_PRESENCE_INTEGER);
        // getSetting never returns null for _INTEGER keys (missing ones read as -1), so unboxing
        // here cannot fail; 2 becomes the default inactive presence on a first run.
        if (inactivePresence == -1)
        { // new user
            inactivePresence = 2;
        }
        String inactiveStatusText = (String) getSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_INACTIVE_STATUS_STRING);
        // This presence is only a starting point; start passes it to updatePresence, which
        // compares the new mode against currentPresence.getMode().
        currentPresence = new Z7ImPresence(presence, statusText, inactivePresence, inactiveStatusText);
        // From here on notifier refers to the sync session's engine bridge; the registration above
        // was made on the bridge obtained from the service.
        notifier = syncSession.getEngineBridge();
    }

    /**
     * Chooses the starting mode and presence from stored settings and applies them; it is
     * synchronized so two starts cannot interleave their mode changes.
     */
    @Override
    synchronized protected void start()
    {
        super.start();

        // loadAccountSettings maps the auto-login setting to notificationsEnabled, save-password
        // to soundsEnabled, the stored password to statusMessage and invisible sign-in to
        // typingEnabled.
        AccountPreferences prefs = loadAccountSettings();
        // Returning here leaves operationMode at -1 and sends nothing to the gateway.
        if (!prefs.hasSoundsSetting())
        {
            Z7Logger.fine(TAG, folder.displayName + ": password not saved. Quit.");
            return;
        }

        // This is the stored auto-login flag.
        boolean isOnline = prefs.isNotificationsEnabled();
        Integer oldMode = (Integer) getSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_OPERATION_MODE_INTEGER);
        final int operationMode;
        int presence;
        // Offline start needs auto-login off and a previously stored mode. Example: on a first run
        // with auto-login off, oldMode is -1, so the else branch runs and the account starts
        // online with mode 2 chosen.
        if (!isOnline && oldMode != -1)
        {
            operationMode = 0;
            presence = 7;
            Z7Logger.fine(TAG, folder.displayName + ": auto login false. Starting mode offline.");
        }
        else
        {
            operationMode = 2;
            Boolean invisible = (Boolean) getSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN);
            // A missing invisible-sign-in setting reads as false, giving presence 1; true gives 6.
            presence = invisible ? 6 : 1;
          // Queues syncPresence(false, true), which writes presence to the system contacts only
          // for buddies not yet in syncedBuddies.
          taskScheduler.submitTask(ImTask.Z7_TASK_IM_SYNC_INITIAL_PRESENCE_TO_CONTACTS,null);
          Z7Logger.fine(TAG, folder.displayName + ": auto login true. Starting mode online.");
        }

        // any mode other than offline starts as mode 1
        int offlineAvailable = operationMode == 0 ? 0 : 1;
        Z7Logger.fine(TAG, "start() operationMode: " + offlineAvailable);

        // Example: starting online gives mode 1 here; the updatePresence call below then raises it
        // to 2 if presence 1 or 6 differs from the stored mode, and leaves it at 1 if they are
        // equal.
        setOperationMode(offlineAvailable);
        // Passing true for clearReconnectCount skips the relogin check in updatePresence and makes
        // applyPendingPresence send the presence even in mode 0.
        updatePresence(presence, currentPresence.getStatus(), currentPresence.getInactiveMode(), currentPresence.getInactiveStatus(), true);
    }

    /**
     * Applies a gateway status reported for this account: repeated statuses are ignored, an online
     * report in mode 1 is stored as UNKNOWN, and each down status forces mode 0 with a matching
     * reason.
     */
    void processGatewayStatus(ImGatewayStatus status)
    {
        Z7Logger.fine(TAG, "processGatewayStatus " + status + " was:" + gatewayStatus);
        // Only logged; the status is still processed below.
        if(operationMode == 0)
        {
            Z7Logger.warning(TAG, "gateway update while mode is offline " + status);
        }
        // A repeat of the stored status does nothing, so a second identical report neither
        // re-notifies nor re-triggers a mode change.
        if (gatewayStatus != status)
        {
            if (status == ImGatewayStatus.Z7_GATEWAY_ONLINE && operationMode == 1)
            {
                // in mode 1 an online gateway is reported as unknown
                gatewayStatus = ImGatewayStatus.Z7_GATEWAY_UNKNOWN;
            }
            else
            {
            	gatewayStatus = status;
            }
          
            // The notification carries the stored value, so an ONLINE report in mode 1 is
            // announced as UNKNOWN.
            scheduleGatewayNotification(gatewayStatus);
            // startOperationModeTimer arms the timer only in mode 2, so an online gateway in other
            // modes starts nothing.
            if (this.gatewayStatus == ImGatewayStatus.Z7_GATEWAY_ONLINE)
            {
                startOperationModeTimer();
            }
            else if (gatewayStatus == ImGatewayStatus.Z7_GATEWAY_OVER_TAKEN)
            {
                Z7Logger.finest(TAG, "Gateway overtaken, setting operation mode to offline for account " + folder);
                setOperationModeWithReason(0, ImReason.Z7_REASON_GATEWAY_OVERTAKEN);
            }
            else if (this.gatewayStatus == ImGatewayStatus.Z7_GATEWAY_OFFLINE)
            {
                Z7Logger.finest(TAG, "Gateway offline, setting operation mode to offline for account " + folder);
                // Account status 4 is reported as an invalid password, the same reading
                // handleClientNotification uses.
                ImReason reason = (getFolder().status == 4) ? ImReason.Z7_REASON_INVALID_PASSWORD : ImReason.Z7_REASON_GATEWAY_OFFLINE;
                setOperationModeWithReason(0, reason);
            }
            else if (gatewayStatus == ImGatewayStatus.Z7_GATEWAY_ERROR)
            {
                Z7Logger.finest(TAG, "Gateway error, setting operation mode to offline for account " + folder);
                setOperationModeWithReason(0, ImReason.Z7_REASON_GATEWAY_ERROR);
            }
            else if (folder.status == 3
                    && folder.endpointState == 1)
            {
                // Reached for statuses such as UNKNOWN or UNREACHABLE while the account status is
                // 3 and the endpoint state is 1; the current mode is re-requested after 60000 ms.
                OperationModeRequest req = new OperationModeRequest();
                req.setMode(this.operationMode);
                // account and endpoint are fine, retry the operation mode request in a minute
                taskScheduler.submitTaskDelayed(ImTask.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE,
                        req, 60000);

                Z7Logger.info(TAG, "processGatewayStatus. Schedule retry in a minute. the account " + folder + " is fine but the gateway is not.");
            }
            else
            {
                Z7Logger.info(TAG, "GatewayStatus " + gatewayStatus + " requires no action.");
            }
        }
    }

    /**
     * Resets the retry count, restores the gateway status that the current mode implies (UNKNOWN
     * in mode 1, ONLINE in mode 2, untouched in mode 0) and resends the current mode request at
     * once.
     */
    void attemptGatewayRecovery()
    {
    	Z7Logger.info(TAG, "Attempting gateway recovery for account " + folder);
    	cancelOperationModeTimer();
        Z7Logger.fine(TAG, "attemptGatewayRecovery. OpMode " + operationMode);
        // Status is only rewritten when it differs, so no redundant gateway notification is
        // queued.
        if (operationMode != 0)
        {
            ImGatewayStatus newGatewayStatus = 
                operationMode == 1 ? ImGatewayStatus.Z7_GATEWAY_UNKNOWN : ImGatewayStatus.Z7_GATEWAY_ONLINE;
            if (gatewayStatus != newGatewayStatus)
            	setGatewayStatusInternal(newGatewayStatus);
        }
        // Queued even in mode 0, so the server is re-told the offline mode as well.
        OperationModeRequest req = new OperationModeRequest();
        req.setMode(this.operationMode);
        taskScheduler.submitTask(ImTask.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, req);
    }
    
    /**
     * For any non-null id this returns either the stored row or a fresh entry that is not yet
     * saved; a null id returns null.
     */
    public ImRosterEntry findContact(String userId)
    {
        return findOrCreateContact(userId, true);
    }
    
    /**
     * Find a contact or create a new ImRosterEntry for the specified userId 
     * @param userId
     * @param isCreate 
     * @return
     */
    public ImRosterEntry findOrCreateContact(String userId, boolean isCreate)
    {
        // Looks up the contact by exact username and this account; only the first matching row is
        // used. With isCreate false a missing contact returns null, and otherwise a new entry is
        // built that callers must save through saveContact.
        if (userId == null) return null;
        String selection = "username=? AND account=?";
        String[] selectionArgs = new String[] { userId, String.valueOf(folder.accountId) };
        Cursor cursor = context.getContentResolver().query(Contacts.contactsWithPresenceUri, contactColumns, selection, selectionArgs, null);
        try
        {
            if (cursor != null && cursor.moveToFirst())
            {
                return contactFromCursor(cursor);
            }
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        // The new entry is not written anywhere; it starts with both subscription statuses at 0
        // and a lower-cased user id.
        if(isCreate)
        {
            ImRosterEntry entry = new ImRosterEntry();

            // new contacts start without any subscription
            entry.setFromSubscriptionStatus(0);
            entry.setToSubscriptionStatus(0);
            entry.setUserId(userId.toLowerCase());
            return entry;
        }
        else
        {
            return null;
        }
    }

    /**
     * @param cursor Cursor pointing to a valid row
     * @return ImRosterEntry
     */
    protected ImRosterEntry contactFromCursor(Cursor cursor)
    {
        // The row _id goes into extraFlags; later code treats hasExtraFlags as "this contact has a
        // row" and uses the value as the chat id in insertChatThread and deleteContact.
        ImRosterEntry entry = new ImRosterEntry();
        entry.setExtraFlags(cursor.getInt(0)); // id

        entry.setUserId(cursor.getString(1));

        entry.setNickname(cursor.getString(2)); // nickname

        // 0 means the contact has no group, so no contact list names are set.
        int contactList = cursor.getInt(3);

        if (contactList != 0)
        {
            final List<String> contactListNames = new ArrayList<String>();

            String contactListName = lookupGroupName(contactList);

            if (contactListName != null)
            {
                contactListNames.add(contactListName);
                
                entry.setContactLists(contactListNames);
            }       
            else
            {
                // the contact list id should exist in the contact list table
                Z7Logger.warning(TAG,
                        "getContactListAsString(group) method have returned a null value!");
            }
        }
        
        cursor.getInt(4); // client type
        entry.setPresenceMode(cursor.getInt(5)); // presence mode
        
        String status = cursor.getString(6);
        if(!TextUtils.isEmpty(status))
        {
            entry.setStatusText(status); // presence description
        }

        // The blob is the PresenceList that updatePresenceRow serialized; a decode failure is
        // logged and the entry keeps no resource map.
        byte[] map = cursor.getBlob(7);
        if(map != null)
        {
            try
            {
                PresenceList resourceMap = (PresenceList) Serializer.deserialize(map);
                entry.setResourceMap(resourceMap);
            }
            catch (IOException e)
            {
                Z7Logger.severe(TAG, "canot decode map.",e);
            }
        }
        // Only a non-zero count is set, so after loading, hasUnreadCount means the stored count
        // was above 0; clearUnsavedThreads relies on this.
        int unread = cursor.getInt(8);
        if (unread != 0)
        {
            entry.setUnreadCount(unread);
        }
        // A non-empty contact column marks the entry as linked, which makes updatePresenceRow
        // update the existing presence row instead of inserting one.
        String ping = cursor.getString(9);
        if (ping != null && ping.length() > 0)
        {
            entry.setLinked(true);
        }
        else
        {
            entry.setLinked(false);
        }
        
        // The prefromSubscriptionStatus column becomes the pending value; updatePresenceRow writes
        // it back to the same column.
        entry.setPending(cursor.getInt(10));
        entry.setFromSubscriptionStatus(cursor.getInt(11));
        entry.setToSubscriptionStatus(cursor.getInt(12));
        entry.setCount(cursor.getInt(12));
        
        return entry;
    }

    /**
     * Sends a single-item, non-full roster sync (command 15) for the given item, first carrying
     * over local subscription state that the item would otherwise overwrite.
     */
    Result sendRosterAddRequest(Z7ProtocolBase item, int taskId)
    {
        ImRosterEntry local = findOrCreateContact(item.getUserId(), false);
        // keep the local pending state instead of overwriting it
        if (local != null)
        {
            // Example: locally from=2 and item from=1 means the item takes the local to-status;
            // locally from=3 and item from=1 with no local to-status means the item gets to=3. Any
            // other combination sends the item as it is.
            if (local.getFromSubscriptionStatus() == 2
                    && item.getFromSubscriptionStatus() == 1)
            {
                item.setToSubscriptionStatus(local.getToSubscriptionStatus());
            }
            else if (local.getFromSubscriptionStatus() == 3
                    && item.getFromSubscriptionStatus() == 1)
            {
                if (!local.hasToSubscriptionStatus())
                {
                    item.setToSubscriptionStatus(3);
                }
            }
        }
        RosterSyncRequest req = new RosterSyncRequest();
        req.setFullSync(false);
        List<Z7ProtocolBase> list = new ArrayList<Z7ProtocolBase>();
        list.add(item);
        req.setItems(list);
        return sendRequest((short) 15, req, taskId);
    }

    /**
     * Applies a roster entry change to the contacts table and notifies roster listeners.
     * 
     * @param request
     */
    public void modifyRosterEntry(Z7ProtocolBase request)
    {
        // Requests with no user id are only logged.
        if (request != null && request.hasUserId() && request.getUserId() != null)
        {
            // Deletions go through removeBuddy, which applies its own batch and sends the removed
            // callback and intent.
            if (request.isDeleted())
            {
                removeBuddy(new ImRosterEntry(request));
            }
            else
            {
                // The lookup only decides whether the request's from-status is reset to 0; the
                // request is then saved as an update either way.
                ImRosterEntry entry = findOrCreateContact(request.getUserId(), false);

                if (entry == null)
                {
                    Z7Logger.severe(TAG,
                            "modifyRosterEntry - entry not found " + request);
                    request.setFromSubscriptionStatus(0);
                }
                PendingImOperations op = new PendingImOperations(context, getFolder(),
                        syncSession.getEngineBridge());
                // Saved as an update with chat updating on, applied as one batch, and then a
                // roster-updated task is queued for this single user id.
                saveContact(op, new ImRosterEntry(request), true, true);
                op.apply();
                
                ArrayList list = new ArrayList();
                list.add(request.getUserId());
                taskScheduler.submitTask(ImTask.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, list);
            }
        }
        else
        {
            Z7Logger.severe(TAG,
                    "modifyRosterEntry not handled with " + request);
        }
    }

    /**
     * Serializes the payload into a Request and sends it over the account connection with
     * taskCallback; a null taskId is sent as 0, and any exception while building or sending gives
     * Result.FAILED.
     */
    Result sendRequest(short type, Object payload, Integer taskId)
    {
        int task = 0;
        if (taskId != null)
            task = taskId.intValue();

        // Command 30 is the subscription request sent on network changes, and it is left out of
        // the log.
        if (type != 30)
        {
            Z7Logger.fine(TAG,
                    String.format(
                            "sendRequest for command %d with message %s for task token %d", type,
                            payload, taskId));
        }

        Result result;

        try
        {
            Request request = new Request((short) 283, type,
                    Serializer.serialize(payload), Integer.valueOf(task));
            result = folder.getConnectionInfo().sendRequest(request, taskCallback);
        }
        catch (Exception e)
        {
            Z7Logger.severe(TAG, e.getMessage(), e);
            result = Result.FAILED;
        }
        return result;
    }

    /**
     * Clears the unread count of a contact and notifies the other clients.
     * @param email
     */
    public void clearUnreadCount(String email)
    {
        // Only existing contacts are touched: the count is zeroed, saved as an update without chat
        // changes, then a roster-updated task and an unread-reset broadcast follow.
        ImRosterEntry contactInfo = findOrCreateContact(email, false);
        if (contactInfo != null)
        {
            contactInfo.setUnreadCount(0);
            PendingImOperations op = new PendingImOperations(context, getFolder(), syncSession.getEngineBridge());
            saveContact(op, contactInfo, true, false);
            op.apply();
            ArrayList list = new ArrayList();
            list.add(email);
            taskScheduler.submitTask(ImTask.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, list);
            
            // notify other clients
            Intent intent = new Intent("com.valrevio.Z7.UNREAD_COUNT_RESET");
            intent.putExtra("account_id", folder.accountId);
            intent.putExtra("email", email);

            syncSession.getBroadcaster().broadcast(intent, folder.getSourceId());
        }
    }

    // This sets the operation mode without a specified reason
    public void setOperationMode(int mode)
    {
        setOperationModeWithReason(mode, ImReason.Z7_REASON_UNSPECIFIED);
    }

    // This sets the operation mode with a specified reason
    public void setOperationModeWithReason(int mode, ImReason reason)
    {
        // Only a real change applies the mode and queues the operation-mode notification; setting
        // the same mode again does neither.
        if (operationMode != mode)
        {
            Z7Logger.info(TAG, String.format("Setting operation mode from %s to %s for account %s, reason: %s",
                OperationModeNames.toName(operationMode), OperationModeNames.toName(mode), folder, reason));
            operationMode = mode;
            applyOperationMode();
            notifyOperationMode(reason);
        }
        // Mode 2 always refreshes the inactivity timer, even when unchanged. onActivityObserved
        // reaches its case 2 here, so it does not call back into this method.
        if (operationMode == 2)
        {
            // Record user activity, to refresh inactivity timer
            onActivityObserved(true);
        }
    }

    /**
     * Derives the gateway status the new mode implies, restarts or skips the mode timer, queues
     * the mode request, persists the mode and, when going offline, resets local contact state.
     */
    private void applyOperationMode()
    {
        boolean modeOffline = operationMode == 0;
        
        // A gateway already down keeps its status; otherwise mode 0 makes it OFFLINE, mode 1 makes
        // it UNKNOWN unless it is UNREACHABLE, and mode 2 leaves it unchanged.
        if (!isGatewayDown(gatewayStatus))
        {
            if (modeOffline)
                setGatewayStatusInternal(ImGatewayStatus.Z7_GATEWAY_OFFLINE);
            else if (operationMode == 1 && gatewayStatus != ImGatewayStatus.Z7_GATEWAY_UNREACHABLE)
                setGatewayStatusInternal(ImGatewayStatus.Z7_GATEWAY_UNKNOWN);
        }
        
        // Example: going to mode 1 while the gateway is ERROR and the endpoint state is 2 makes
        // the gateway UNREACHABLE and skips the timer; going to mode 0 never takes this path
        // because modeOffline is true.
        boolean trustedSource = isGatewayOfflineOrError(gatewayStatus) && !modeOffline
            && folder.endpointState == 2;
        if (trustedSource)
        {
            setGatewayStatusInternal(ImGatewayStatus.Z7_GATEWAY_UNREACHABLE);
        }
        else
        {
            // restart the operation mode change timer
            cancelOperationModeTimer();
            startOperationModeTimer();
        }

        OperationModeRequest req = new OperationModeRequest();
        req.setMode(operationMode);
        // For an isp starting with either of the two checked prefixes, going offline with
        // auto-login off or unset adds a state reset to the request.
        if (operationMode == 0
                && (folder.isp.startsWith("msn") || folder.isp
                        .startsWith("hotmail")))
        {
            Boolean autoLoginFlag = (Boolean) getSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN);
            if(autoLoginFlag==null || !autoLoginFlag)
            {
                // reset state when going offline
                Z7Logger
                        .fine(
                                TAG,
                                "autoLogin is false, so, set StateReset to true, to ensure server disconnect the old connection to MSP server");
                req.setStateReset(true);
            }
        }
        taskScheduler.submitTask(ImTask.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, req);
        
        // This stored value is what start reads back as oldMode on the next start.
        setSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_OPERATION_MODE_INTEGER, operationMode);

        // Offline clears non-flagged unread counts and every active presence, then removes
        // contacts whose from-status is 3.
        if (modeOffline)
        {
        	clearUnsavedThreads(true);
            resyncOnlineContacts();
        }
    }

    // Helper method for ImGatewayStatus changes, will only start timer in operation mode 2
    private void startOperationModeTimer()
    {
        if (operationMode == 2)
        {
            Z7Logger.fine(TAG, "Setting operation mode change timer");
            operationModeTimer.observeActivity();
        }
    }

    /**
     * Sets the status and queues a notification even when the value does not change.
     */
    private void setGatewayStatusInternal(ImGatewayStatus gatewayStatus)
    {
        Z7Logger.fine(TAG, operationMode + " setGatewayStatus to " + gatewayStatus + " was:" + this.gatewayStatus);
        this.gatewayStatus = gatewayStatus;
        scheduleGatewayNotification(this.gatewayStatus);
    }

    /**
     * The feed entry holds the mode under key 0 and the reason text under key 1; the
     * NOTIFY_OPERATION_MODE handler reads only key 0.
     */
    private void notifyOperationMode(ImReason reason)
    {
        FeedEntry feednote = new FeedEntry();
        feednote.put(0, operationMode);
        feednote.put(1, reason.toString());
        taskScheduler.submitTask(ImTask.Z7_TASK_IM_NOTIFY_OPERATION_MODE, feednote);
    }

    /**
     * OFFLINE, ERROR and OVER_TAKEN count as down; UNKNOWN and UNREACHABLE do not.
     */
    private boolean isGatewayDown(ImGatewayStatus gatewayStatus)
    {
        return isGatewayOfflineOrError(gatewayStatus) || gatewayStatus == ImGatewayStatus.Z7_GATEWAY_OVER_TAKEN;
    }

    private boolean isGatewayOfflineOrError(ImGatewayStatus gatewayStatus)
    {
        return gatewayStatus == ImGatewayStatus.Z7_GATEWAY_OFFLINE || gatewayStatus == ImGatewayStatus.Z7_GATEWAY_ERROR;
    }

    /**
     * Builds a preferences object from stored settings using the field mapping that
     * saveAccountSettings writes back.
     */
    public AccountPreferences loadAccountSettings()
    {
        AccountPreferences prefs = new AccountPreferences();
        Boolean autoLogin = (Boolean) getSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN);
        // Boolean keys never come back null from getSetting (missing ones read as false), so the
        // else branches only set the same false default.
        if (autoLogin != null)
        {
            prefs.setNotificationsEnabled(autoLogin.booleanValue());
        }
        else
        {
            prefs.setNotificationsEnabled(false);
        }
        Boolean savePassword = (Boolean) getSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_SAVE_PASSWORD_BOOLEAN);
        if (savePassword != null)
        {
            prefs.setSoundsEnabled(savePassword.booleanValue());
        }
        else
        {
            prefs.setSoundsEnabled(false);
        }
        // A missing string setting reads as null, and the status message is then left unset.
        String password = (String) getSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_PASSWORD_STRING);
        if (password != null)
        {
            prefs.setStatusMessage(password);
        }
        Boolean invisibleSignIn = (Boolean) getSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN);
        // Unboxing here relies on getSetting always returning a Boolean for boolean keys.
        prefs.setTypingEnabled(invisibleSignIn.booleanValue());

        return prefs;
    }

    /**
     * Persists the settings, saves the account, then asks the folder for unsynced counts: all of
     * them when an initial sync is required.
     */
    public void login(AccountPreferences settings, boolean requiresInitialSync)
    {
        // apply the connection settings to the account
        this.accountSettings = settings;
        saveAccountSettings(settings);
        syncSession.getAccountList().saveAccount(folder);
        if (requiresInitialSync)
        {
            folder.getUnsyncedCountAll();
        }
        else
        {
            folder.getUnsyncedCount();
        }
    }

    // Writes the login settings under the keys loadAccountSettings reads them from.
    private void saveAccountSettings(AccountPreferences settings)
    {
        setSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN, Boolean.valueOf(settings.isNotificationsEnabled()));
        setSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_SAVE_PASSWORD_BOOLEAN, Boolean.valueOf(settings.isSoundsEnabled()));
        // The password key is only written when a value is present, so a previously stored one is
        // kept otherwise.
        if (settings.hasStatusMessageSetting() && settings.getStatusMessage() != null)
        {
            setSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_PASSWORD_STRING, settings.getStatusMessage());
        }
        setSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN, Boolean.valueOf(settings.isTypingEnabled()));
    }

    // Should be called every time that an activity that should keep the
    // session alive is being observed.
    public void onActivityObserved(boolean updateType)
    {
        // Mode 0 ignores activity. Any other mode other than 2 (1, or -1 before start) switches to
        // mode 2 and falls through into case 2.
        switch (operationMode)
        {
            case 0:
                // activity is ignored while offline
                Z7Logger.info(TAG, "activityObserved but mode is Z7_IM_MODE_OFFLINE for account " + folder);
                break;

            // Example: in mode 1 with updateType true, setOperationModeWithReason(2) runs and
            // itself refreshes the timer through case 2; the fall-through then refreshes it a
            // second time.
            default:
                setOperationModeWithReason(2, ImReason.Z7_REASON_ACTIVITY_DETECTED);
            case 2:
                if(updateType)
                {
                    // we reset the user inactivity timer when any update activity is detected
                    updateInactivityTimer(!uiActive);
                }
                break;
        }
    }

    /**
     * Always disables the five-minute timer and re-arms it only when asked, so with the UI active
     * the session never times out to mode 1.
     */
    private void updateInactivityTimer(boolean resetOperationMode)
    {
        inactivityTimer.disable();
        if (resetOperationMode)
        {
            inactivityTimer.observeActivity();
        }
    }

    /**
     * Flags are keyed by the stored user id; unknown contacts and contacts never flagged return
     * false.
     */
    public boolean isContactFlagged(String email)
    {
        ImRosterEntry entry = findOrCreateContact(email, false);
        if(entry != null && contactFlags.containsKey(entry.getUserId()))
        {
            return ((Boolean) contactFlags.get(entry.getUserId())).booleanValue();
        }
        else
        {
            return false;
        }
    }

    /**
     * Flags are kept only in memory and only for contacts that already have a row.
     */
    public void setContactFlag(String email, boolean flag)
    {
        ImRosterEntry entry = findOrCreateContact(email, false);
        if (entry != null)
        {
            contactFlags.put(entry.getUserId(), Boolean.valueOf(flag));
        }
    }

    // resets the unread count of all contacts except flagged ones, and optionally clears presence
    public void clearUnsavedThreads(boolean resetAll)
    {
        // Builds one batch for all contacts and applies it only when at least one unread count or
        // presence was cleared.
        Z7Logger.finest(TAG, "clearUnsavedThreads " + resetAll);
        PendingImOperations op = new PendingImOperations(context, getFolder(), syncSession.getEngineBridge());
        ArrayList list = new ArrayList();
        Collection<ImRosterEntry> contacts = loadContacts().values();
        for (ImRosterEntry entry : contacts)
        {
            boolean unreadCleared = false;
            // A contact flagged true in contactFlags keeps its unread count.
            if (!Boolean.TRUE.equals(contactFlags.get(entry.getUserId())))
            {
                // only a stored non-zero count is loaded as set
                unreadCleared = entry.hasUnreadCount();
                entry.setUnreadCount(0);
            }
            boolean updated = false;
            // With resetAll, every contact whose presence is active is set to 7 and gets a
            // presence-row write.
            if (resetAll && entry.hasActivePresence())
            {
                updated = true;
                entry.setPresenceMode(7);

                Z7Logger.fine(TAG, "clear presence for " + entry);
            }

            // The contact row is saved only when a non-zero count was stored, so contacts already
            // at 0 queue no write.
            if (unreadCleared)
            {
                saveContact(op, entry, true, false);
            }
            if (updated)
            {
                updatePresenceRow(op, entry);
            }
            if (updated || unreadCleared)
            {
                list.add(entry.getUserId());
            }
        }
        // Rows are queued only for entries whose unread count or presence was cleared. The batch
        // and the roster notification happen only if at least one was.
        if(!list.isEmpty())
        {
            op.apply();
            taskScheduler.submitTask(ImTask.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, list);
        }
    }

    /**
     * Sends a presence change through the queue: a new mode also changes the operation mode, while
     * a same-mode call with a different non-null status only queues a status-text update. Same
     * mode and same or null status does nothing.
     */
    public void updatePresence(int presenceMode, String status, int inactivePresence, String inactiveStatus, boolean clearReconnectCount)
    {
        // we only send a presence update if we are changing the presence mode
        if (presenceMode != currentPresence.getMode())
        {
            // Stored before the relogin check, so an early return leaves a pending presence that
            // is not applied.
            this.pendingPresence = new Z7ImPresence(presenceMode, status, inactivePresence, inactiveStatus);
            // Example: currentPresence is 7, the mode is 0, clearReconnectCount is false and
            // auto-login is off (or account status is 4), so a relogin-required callback is
            // dispatched and nothing is sent; with auto-login and invisible sign-in both on, the
            // pending mode and inactive mode become 6.
            if (currentPresence.getMode() == 7 && getOperationMode() == 0)
            {
                // If password not saved, dispatch callback to the UI
                AccountPreferences p = loadAccountSettings();
                if (!clearReconnectCount)
                {
                    if (!p.isNotificationsEnabled() || folder.status == 4)
                    {
                        Bundle message = notifier.createCallbackBundle(CallbackType.Z7_CALLBACK_RELOGIN_REQUIRED.getCode(),
                            folder.accountId, 0, folder.accountName, null);
                        notifier.dispatch(message, folder.getSourceId());
                        Z7Logger.info(TAG, "updatePresence: password not saved, dispatching relogin callback");
                        return;
                    }

                    if (p.isNotificationsEnabled() && p.isTypingEnabled())
                    {
                        pendingPresence.setMode(6);
                        pendingPresence.setInactiveMode(6);
                    }
                }
            }

            // Presence 7 maps to mode 0 and any other presence to mode 2.
            int mode = presenceMode == 7 ? 0 : 2;
            setOperationModeWithReason(mode, ImReason.Z7_REASON_UI_ORIGINATED);
            Z7Logger.info(TAG, String.format("Sending presence update from account %s: from (%d, %s) to (%d, %s)", folder,
                currentPresence.getMode(), !TextUtils.isEmpty(currentPresence.getStatus()) ? currentPresence.getStatus() : "Empty",
                presenceMode, !TextUtils.isEmpty(status) ? status : "Empty"));
            // The true payload reaches applyPendingPresence as clearReconnectCount, so the
            // presence is sent even when the new mode is 0.
            taskScheduler.submitTask(ImTask.Z7_TASK_IM_SEND_PRESENCE_UPDATE, new Boolean(true));
        }
        else if (status != null && !status.equals(currentPresence.getStatus()))
        {
            // Only the status message has changed. Update to send later from within task (in queue order)
            this.pendingPresence = new Z7ImPresence(presenceMode, status, inactivePresence, inactiveStatus);
            Z7Logger.info(TAG, String.format("Sending status text update from account %s: from %s to %s", folder,
                !TextUtils.isEmpty(currentPresence.getStatus()) ? currentPresence.getStatus() : "Empty",
                !TextUtils.isEmpty(status) ? status : "Empty"));
            // A null payload reads as false there, so in mode 0 the status change is only stored
            // locally and the task is closed without a request.
            taskScheduler.submitTask(ImTask.Z7_TASK_IM_SEND_PRESENCE_UPDATE, null);
        }
    }

    /**
     * Promotes the pending presence, stores it in the accounts table and the settings, and either
     * closes the task locally in mode 0 or sends it to the gateway as command 11.
     */
    private void applyPendingPresence(boolean clearReconnectCount, Task task)
    {
        if (this.pendingPresence == null)
        {
            Z7Logger.severe(TAG, "no pending presence.");
        }
        else
        {
            currentPresence = pendingPresence;
            pendingPresence = null;

            int presence = currentPresence.getMode();
            String status = currentPresence.getStatus();
            String inactiveStatus = currentPresence.getInactiveStatus();

            // Settings are persisted so that the constructor can rebuild the same presence on the
            // next start; null status texts leave the stored ones in place.
            storePresence(currentPresence);
            setSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_PRESENCE_INTEGER, presence);
            setSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_INACTIVE_PRESENCE_INTEGER, currentPresence.getInactiveMode());
            if (inactiveStatus != null)
            {
                setSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_INACTIVE_STATUS_STRING, inactiveStatus);
            }
            if (status != null)
            {
                setSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_STATUS_STRING, status);
            }

            // With no request sent, the task is closed here; when a request is sent, the task id
            // goes with it so the response can complete the task.
            if (operationMode == 0 && !clearReconnectCount)
            {
                Z7Logger.finest(TAG, "operationMode OFFLINE");
                if( task != null)
                {
                    task.setState(TaskState.Z7_TASK_STATE_OK);
                    task.release();
                }
            }
            else
            {
                Z7RosterPresence p = new Z7RosterPresence();
                p.setMode(presence);
                if (status != null)
                    p.setStatus(status);
                // update gateway
                sendRequest((short) 11, p, task != null ? Integer.valueOf(task.getId()) : null);
            }
        }
    }

    /**
     * Wraps the entry in a RosterEntryRequest and sends it as command 19; task must not be null
     * because its id is read.
     */
    public Result sendRosterTask(Z7ProtocolBase req, Task task)
    {
        Result result;
        RosterEntryRequest addRequestMsg = new RosterEntryRequest();
        addRequestMsg.setEntry(req);
        result = sendRequest((short) 19, addRequestMsg, task.getId());
        return result;
    }

    /**
     * For an outgoing message the recipient is getAvatarHash and the body is getMood, matching how
     * insertMessage reads outgoing messages; missing task data gives INVALID_TASK_DATA.
     */
    public Result sendInstantMessage(Task task)
    {
        Result result;
        if(task != null && task.getResult() != null)
        {
            ImContactInfo contactInfo = (ImContactInfo) task.getResult();
            Z7Logger.info(TAG, String.format("Sending instant message from account %s to buddy %s, length: %d", folder,
                contactInfo.getAvatarHash(), contactInfo.getMood().length()));

            // findContact creates an entry when the recipient has no row, so saving the chat below
            // depends on hasExtraFlags.
            ImRosterEntry entry = findContact(contactInfo.getAvatarHash());
            
            // update the contact
            entry.setPresenceObject(contactInfo);
            // The count is incremented for outgoing messages too: an unset count becomes 1, and 3
            // becomes 4.
            entry.setUnreadCount(entry.hasUnreadCount() ? entry.getUnreadCount()+1 : 1);

            PendingImOperations ops = new PendingImOperations(context, getFolder(), syncSession.getEngineBridge());
            // A chat thread row is only inserted for contacts with a row id; the message row is
            // inserted either way.
            if (entry.hasExtraFlags())
            {
                insertChatThread(ops, contactInfo, entry.getExtraFlags());
            }
            else
            {
                Z7Logger.warning(TAG, "entry not in roster. chat is not being udpated - " + entry);
            }
            // The message is stored locally and both notifications are queued before the send, so
            // a later send failure does not remove them.
            insertMessage(ops, contactInfo);
            
            ops.apply();
            ArrayList list = new ArrayList();
            list.add(contactInfo.getAvatarHash());

            taskScheduler.submitTask(ImTask.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, list);
            taskScheduler.submitTask(ImTask.Z7_TASK_IM_NOTIFY_NEW_MESSAGE, contactInfo);
            // send the message to the server
            result = sendRequest((short) 13, contactInfo, task.getId());
        }
        else
        {
            result = Result.INVALID_TASK_DATA;
        }
        return result;
    }
    
    /**
     * Builds a roster change holding only the user name and queues it; the operation argument is
     * not put into the request.
     */
    public void sendOwnerRosterChange(int operation, String userName)
    {
      Z7ProtocolBase changeBuddy = new Z7ProtocolBase();
      changeBuddy.setUserName(userName);
      taskScheduler.submitTask(ImTask.Z7_TASK_IM_SEND_OWNER_ROSTER_CHANGE, changeBuddy);        
    }
    /**
     * Any ImTask counts, including types that isSupportedTask rejects.
     */
    public boolean isImTaskType(TaskRequest type)
    {
        return (type instanceof ImTask);
    }

	/**
	 * Compared against the four types in imTaskTypes.
	 */
	public boolean isSupportedTask(TaskRequest task)
	{
		return Arrays.asList(imTaskTypes).contains(task);
	}

    /**
     * Dispatches by task state: NEW runs the per-type work, ERROR sends failure callbacks,
     * CANCELLING, TIMED_OUT and OK close the task (OK after post-processing), and anything not
     * handled goes to processTaskCommon. A handled task returns SUCCESS whatever the send result
     * was.
     */
    public Result processTask(Task task)
    {
        boolean handled = false;
        final TaskState taskStatus = task.getState();
        if (taskStatus == TaskState.Z7_TASK_STATE_NEW)
        {
            if(!isImTaskType(task.getType()))
            {
                Z7Logger.warning(TAG,"wrong type for this processor " + task);
                return Result.UNSUPPORTED_TASK; 
            }
            final ImTask taskTypeValue = (ImTask) task.getType();
            handled = true;
            switch (taskTypeValue)
            {
                case Z7_TASK_IM_SEND_MESSAGE:
                {
                    ImContactInfo contactInfo = (ImContactInfo) task.getResult();
                    // Messages are only sent while the gateway is ONLINE; otherwise the body goes
                    // back in an error callback and the task finishes as FAILED.
                    if (gatewayStatus != ImGatewayStatus.Z7_GATEWAY_ONLINE)
                    {
                        Z7Logger.warning(TAG, "Z7_TASK_IM_SEND_MESSAGE skipped. Gateway status " + gatewayStatus);
                        Bundle callback = notifier.createCallbackBundle(AccountRef.IM_CALLBACK_SEND_MESSAGE_ERROR.getCode(),
                                0, 0, contactInfo.getMood(), null);
                        notifier.dispatch(callback, folder.getSourceId());
                        taskScheduler.finishTask(task, Result.FAILED);
                    }
                    else
                    {
                        Result result = sendInstantMessage(task);
                        // A result that is not completed means a response is still due, so the
                        // task is watched for REQUEST_TIMEOUT (60000 ms).
                        if (!Result.isCompleted(result))
                        {
                            taskScheduler.startTimeoutMonitor(task, REQUEST_TIMEOUT);
                        }
                        else
                        {
                            taskScheduler.finishTask(task, result);
                        }
                    }

                    // Sending counts as activity that also resets the inactivity timer, including
                    // when the send was refused.
                    onActivityObserved(true);
                    break;
                }
                case Z7_TASK_IM_UPDATE_PRESENCE:
                {
                    // Updates presence through updatePresence, which queues the actual send;
                    // activity is recorded without touching the inactivity timer.
                    Z7ImPresence presence = (Z7ImPresence) task.getResult();
                    updatePresence(presence.getMode(), presence.getStatus(), presence.getInactiveMode(), presence.getInactiveStatus(), presence.isClearReconnectCount());

                    onActivityObserved(false);
                    taskScheduler.completeTask(task);
                    break;
                }
                case Z7_TASK_IM_SEND_PRESENCE_UPDATE:
                {
                    // A null payload (status-only update) means false.
                    Boolean clearCount = (Boolean)task.getResult();
                    boolean clear = clearCount == null ? false : clearCount;
                    applyPendingPresence(clear, task);

                    onActivityObserved(true);
                    break;
                }
                case Z7_TASK_IM_NOTIFY_NEW_MESSAGE:
                {
                    ImContactInfo contactInfo = (ImContactInfo) task.getResult();
                    // Incoming messages name the sender in getDisplayName and outgoing ones name
                    // the recipient in getAvatarHash, the same split insertMessage uses.
                    boolean incoming = contactInfo.isIncoming();
                    
                    String email;
                    if(incoming)
                    {
                        email = contactInfo.getDisplayName();
                    }
                    else
                    {
                        email = contactInfo.getAvatarHash();     
                    }
                    
                    // findContact never returns null for a non-null email, so the buddy id is read
                    // from either a stored row or a new entry.
                    int buddyId = findContact(email).getExtraFlags();
                    
                    String intentAction = (incoming) ? "com.valrevio.Z7.IM_RECEIVED" : "com.valrevio.Z7.IM_SENT";
                    Intent intent = new Intent(intentAction);
                    
                    intent.putExtra("account_id", folder.accountId);
                    intent.putExtra("account_name", folder.accountName);
                    intent.putExtra("isp_type", ProtocolType.lookup(folder.isp).typeCode);
                    intent.putExtra("message", contactInfo.getMood());
                    intent.putExtra("email", email);
                    intent.putExtra("buddy_id", buddyId);
                    intent.putExtra("message_id", contactInfo.getUnreadCount());
                    intent.putExtra("is_ping_chat", folder.isMyLifeAccount());

                    if (contactInfo.hasDate()) {
                    	intent.putExtra("EXTRA_DATE", contactInfo.getDate().getTime());
                    }
                    syncSession.getBroadcaster().broadcast(intent, folder.getSourceId());

                    taskScheduler.completeTask(task);

                    // in addition to intents, notify API clients
                    Bundle messageBundle = new Bundle();
                    messageBundle.putInt("message_id", contactInfo.getUnreadCount());
                    messageBundle.putString("message", contactInfo.getMood());

                    Bundle callback = notifier.createCallbackBundle(AccountRef.IM_CALLBACK_INCOMING_MESSAGE.getCode(),
                            folder.accountId, 0, contactInfo.getDisplayName(), messageBundle);
                    notifier.dispatch(callback, folder.getSourceId());
                    break;
                }
                case Z7_TASK_IM_NOTIFY_ROSTER_UPDATED:
                {
                    // The payload is the list of user ids queued by the method that changed them.
                    ImResult result = new ImResult(folder.accountId,
                            (ArrayList) task.getResult());
                    Bundle message = 
                            notifier.createCallbackBundle(AccountRef.IM_CALLBACK_ROSTER_UPDATED.getCode(), 0, 0, result, null);
                    notifier.dispatch(message,
                            folder.getSourceId());
                    taskScheduler.completeTask(task);

                    // also broadcast the intent.
                    Intent intent = new Intent("com.valrevio.Z7.IM_ROSTER_UPDATED");
                    intent.putExtra("account_id", folder.accountId);
                    intent.putExtra("roster", (ArrayList)task.getResult());
                    intent.putExtra("is_ping_chat", folder.isMyLifeAccount());
                    syncSession.getBroadcaster().broadcast(intent, folder.getSourceId());
                    break;
                }
                case Z7_TASK_IM_PRUNE_MESSAGE_THREADS:
                {
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DAY_OF_YEAR, -7);
                    break;
                }
                case Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE:
                {
                    // The task is not completed here; its later OK, ERROR or TIMED_OUT state
                    // closes it.
                    OperationModeRequest req = (OperationModeRequest) task.getResult();
                    // Set a protocol version in all our requests
                    req.setProtocolVersion("1.1");
                    sendRequest((short) 8, req, task.getId());
                    break;
                }

                case Z7_TASK_IM_INACTIVITY_TIMER:
                {
                    // inactivity moves mode 2 to mode 1
                    if (operationMode == 2)
                    {
                        setOperationModeWithReason(1, ImReason.Z7_REASON_INACTIVITY_TIMER);
                    }
                    taskScheduler.completeTask(task);
                    break;
                }
                case Z7_TASK_IM_NOTIFY_GATEWAY_STATUS:
                    // queued only to order gateway status changes
                    taskScheduler.completeTask(task);
                    break;
                    
                // Collects phone numbers of contacts not yet subscribed, marks them subscribed,
                // and sends command 30 only if any numbers were found.
                case Z7_TASK_IM_SEND_SUBSCRIBE_NETWORK_CHANGE: {
                	ArrayList<String> deltaPingContacts = syncPingSubscriptions();
                    if (deltaPingContacts.size() > 0) {
                      SubscriptionRequest req = new SubscriptionRequest();
                      req.setAccountName(getFolder().accountName);
                      req.setPhoneNumbers(deltaPingContacts);
                      sendRequest((short) 30, req, task.getId());
                    }
                    taskScheduler.completeTask(task);
                    break;
                  }
                case Z7_TASK_IM_NOTIFY_OPERATION_MODE:
                  {
                    // Only the mode under key 0 is read; a missing key gives 0, which is treated
                    // as offline.
                    FeedEntry feednote = (FeedEntry)task.getResult();
                    final int currentMode = feednote.getInt(0, 0);
                    
                    boolean modeOffline = currentMode == 0;
                    
                    if(modeOffline)
                    { 
                      String tempStatus;
                      String inactiveStatus;
                      if (currentPresence != null)
                      {
                          tempStatus = currentPresence.getStatus();
                          inactiveStatus = currentPresence.getInactiveStatus();
                      }
                      else
                      {
                          tempStatus = "";
                          inactiveStatus = "";
                      }
                        Z7Logger.info(TAG, "Z7_TASK_IM_NOTIFY_OPERATION_MODE: Operation mode is " + currentMode + ", setting local presence to offline");
                        // Offline forces the local presence to 7 while keeping the status texts
                        // (empty strings if no presence exists); with clearReconnectCount false
                        // and no task, nothing is sent in mode 0.
                        pendingPresence = new Z7ImPresence(7, tempStatus, 7,inactiveStatus);
                        applyPendingPresence(false, null);
                    }
                    
                    taskScheduler.completeTask(task);
                    break;
                  }
                case Z7_TASK_IM_MODIFY_ROSTER_ENTRY: {
                  
                  // Carries the entry to write and the roster action requested.
                  ImComponents components = (ImComponents)task.getResult();
                  ImRosterEntry requestEntry = components.getEntry();
                  
                  // Roster edits are only sent while the gateway is ONLINE; otherwise the task
                  // finishes as FAILED and nothing is stored.
                  if (gatewayStatus != ImGatewayStatus.Z7_GATEWAY_ONLINE)
                  {
                      // it's not safe to do a write to server at gw status other than online
                      Z7Logger.warning(TAG, "Roster entry ignored as gateway status is " + this.gatewayStatus);
                      taskScheduler.finishTask(task, Result.FAILED);
                  }
                  else {
                      TextPayload payload = requestEntry.getTextPayload();
                      // The pending marker is removed before the entry is merged and sent, so it
                      // is neither stored nor sent to the server.
                      if (payload != null && payload.isPending()){
                          requestEntry.getTextPayload().remove(Z7Base.PENDING_REQUEST_KEY);
                      }
                      
                      final ImRosterEntry contact = findOrCreateContact(requestEntry.getUserId(), false);
                      PendingImOperations op = new PendingImOperations(context,
                              getFolder(), syncSession.getEngineBridge());
                      insertOrUpdateContact(op,requestEntry, contact);
                      String intentAction; 
                      ImResult result = new ImResult(folder.accountId, requestEntry.getUserId());
                      // The lookup made before the merge decides between the added and the changed
                      // callback and intent.
                      if(contact == null)
                      {
                          op.enqueue(AccountRef.IM_CALLBACK_CONTACT_ADDED, result);
                          intentAction = "com.valrevio.Z7.IM_CONTACT_ADDED";
                      }
                      else
                      {
                          op.enqueue(AccountRef.IM_CALLBACK_CONTACT_CHANGED, result);
                          intentAction = "com.valrevio.Z7.IM_CONTACT_UPDATED";
                      }
                      op.apply();
                      Intent intent = new Intent(intentAction);
                      intent.putExtra("account_id", folder.accountId);
                      intent.putExtra("email", requestEntry.getUserId());
                      if (requestEntry.hasTextPayload() && requestEntry.getTextPayload().hasText()) {
                          intent.putExtra("text_payload", requestEntry.getTextPayload().getText());
                      }
                      syncSession.getBroadcaster().broadcast(intent, folder.getSourceId());
                  
                      Z7ProtocolBase addRequestMsg = new Z7ProtocolBase(requestEntry);
                      // Unblocking sets from-status 1 and, when no to-status is set, to-status 0;
                      // sendRosterAddRequest may then replace the to-status from the local row.
                      if(components.getAction() == ImRosterAction.IM_ROSTER_UNBLOCK) {
                    	  
                    	  // check we dont have any pending block
                    	  if (! addRequestMsg.hasToSubscriptionStatus()) {
                    		  addRequestMsg.setToSubscriptionStatus(0);
                    	  }
                    	  
                    	  addRequestMsg.setFromSubscriptionStatus(1);
                      }
                      // On OK, the entry is applied locally again through modifyRosterEntry in the
                      // OK branch below.
                      Result res = sendRosterAddRequest(addRequestMsg, task.getId());
                      if (!Result.isCompleted(res))
                      {
                          // start our timeout time
                        taskScheduler.startTimeoutMonitor(task, REQUEST_TIMEOUT);
                        Z7Logger.warning(TAG, "taskInProgress 60 sec callback.");
                      }
                      else
                      {
                        taskScheduler.finishTask(task, res);
                      }
                  }

                  onActivityObserved(false);
                  break;
                }
                
                case Z7_TASK_IM_OPERATION_MODE_CHANGE_TIMER: {
                    // timed out waiting for operation mode change
                    Z7Logger.info(TAG, "Operation mode change timed out for account " + folder);
                    // Example: the first three timeouts raise retryCount to 1, 2 and 3 and resend
                    // the current mode; the fourth finds 3 and marks the gateway UNREACHABLE. Only
                    // cancelOperationModeTimer resets the count.
                    if (retryCount < 3)
                    {
                        retryCount++;
                        Z7Logger.info(TAG, "Re-schedule Operation mode change task, retry times:" + retryCount);
                        OperationModeRequest req = new OperationModeRequest();
                        req.setMode(this.operationMode);
                        taskScheduler.submitTask(ImTask.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, req);
                    }
                    else
                    {
                        // Set directly rather than through processGatewayStatus, so no mode change
                        // follows.
                        gatewayStatus = ImGatewayStatus.Z7_GATEWAY_UNREACHABLE;
                        scheduleGatewayNotification(gatewayStatus);
                    }

                    taskScheduler.completeTask(task);               
                    break;
                }
                case Z7_TASK_IM_SYNC_INITIAL_PRESENCE_TO_CONTACTS:
                    // Writes presence only for buddies not yet in syncedBuddies.
                    syncPresence(false, true);
                    taskScheduler.completeTask(task);
                    break;
                case Z7_TASK_IM_SEND_OWNER_ROSTER_CHANGE: {
                    // Same send-then-monitor pattern as message sending, but activity does not
                    // reset the inactivity timer.
                    Result res = sendRosterTask((Z7ProtocolBase)task.getResult(), task);
                    if (!Result.isCompleted(res))
                    {
                        // start our timeout time
                      taskScheduler.startTimeoutMonitor(task, REQUEST_TIMEOUT);
                    }
                    else
                    {
                      taskScheduler.finishTask(task, res);
                    }
                    onActivityObserved(false);
                    break;
                }
                default:
                    // An unhandled NEW task falls to processTaskCommon, which leaves NEW tasks
                    // untouched and returns SUCCESS.
                    handled = false;
            }
        }
        else if (taskStatus == TaskState.Z7_TASK_STATE_WAITING)
        {
            handled = false;
        }
        else if (taskStatus == TaskState.Z7_TASK_STATE_ERROR)
        {
            // A failed message returns its body in an error callback; a failed presence update
            // reports the current presence, which applyPendingPresence had already replaced before
            // sending.
            ImTask taskType = (ImTask) task.getType();
            if (taskType == ImTask.Z7_TASK_IM_SEND_MESSAGE)
            {
                Z7Logger.fine(TAG, "Message was NOT sent: " + task.getResult());
                try
                {
                    ImContactInfo contactInfo = (ImContactInfo) task.getResult();
                    Bundle callback = notifier.createCallbackBundle(AccountRef.IM_CALLBACK_SEND_MESSAGE_ERROR.getCode(),
                            0, 0, contactInfo.getMood(), null);
                    notifier.dispatch(callback, folder.getSourceId());
                }
                catch (ClassCastException e)
                {
                    Z7Logger.severe(TAG, "Error casting task data to Z7InstantMessage: " + e);
                }
            }
            else if (taskType == ImTask.Z7_TASK_IM_SEND_PRESENCE_UPDATE)
            {
                // currentPresence is never null here because the constructor always sets it and
                // applyPendingPresence only replaces it.
                int presence = currentPresence.getMode();
                String status = currentPresence.getStatus();
 
                Bundle message = notifier.createCallbackBundle(AccountRef.IM_CALLBACK_PRESENCE_UPDATE_ERROR.getCode(), folder.accountId, presence, status, null);
                notifier.dispatch(message, folder.getSourceId());
            }
            taskScheduler.completeTask(task);    
            handled = true;
        }
        else if (taskStatus == TaskState.Z7_TASK_STATE_CANCELLING)
        {
            // Marked cancelled before completion so the scheduler sees the final state.
            task.setState(TaskState.Z7_TASK_STATE_CANCELLED);
            taskScheduler.completeTask(task);
            handled = true;
        }
        else if (taskStatus == TaskState.Z7_TASK_STATE_TIMED_OUT)
        {
        	taskScheduler.completeTask(task);
            handled = true;
        }
        else if (taskStatus == TaskState.Z7_TASK_STATE_OK)
        {
            // Post-processing for acknowledged tasks: mode changes are only logged, and
            // acknowledged roster edits are applied to the local tables.
            ImTask taskType = (ImTask) task.getType();
            switch (taskType)
            {
                case Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE:
                    OperationModeRequest msg = (OperationModeRequest) task.getResult();
                    Z7Logger.info(TAG, "Operation mode is now set to " + msg.getMode());
                    break;
                case Z7_TASK_IM_MODIFY_ROSTER_ENTRY:
                    ImComponents components = (ImComponents)task.getResult();
                    ImRosterEntry requestEntry = components.getEntry();    
                    // modifyRosterEntry saves the entry as an update and queues a roster-updated
                    // task, or removes the contact if the entry is deleted.
                    modifyRosterEntry((Z7ProtocolBase) requestEntry.get(0));
                    break;
                default:
                    break;
            }
            taskScheduler.completeTask(task);
            handled = true;
        }
        
        Result result;
        // Work this method did not claim goes to processTaskCommon.
        if (!handled)
        {
            result = processTaskCommon(task);
        }
        else
        {
            result = Result.SUCCESS;
        }
        return result;
    }
    
    
	/**
	 * Closes any non-NEW task: WAITING becomes OK first and CANCELLING becomes CANCELLED, BUSY
	 * trips an assertion when assertions are enabled, and NEW tasks are left as they are. The
	 * result is always SUCCESS.
	 */
	public Result processTaskCommon(Task task)
	{
		Z7Logger.finest(TAG, "Z7ClientService::processTask - start");

		final TaskState state = task.getState();
		// NEW tasks are skipped so that processTask's own handling is not repeated here.
		if (state != TaskState.Z7_TASK_STATE_NEW)
		{
			if (state == TaskState.Z7_TASK_STATE_WAITING)
			{
				task.setState(TaskState.Z7_TASK_STATE_OK);
				taskScheduler.completeTask(task);
			}
			else if (state == TaskState.Z7_TASK_STATE_BUSY)
			{
				assert false;
			}
			else if (state == TaskState.Z7_TASK_STATE_CANCELLING)
			{
				task.setState(TaskState.Z7_TASK_STATE_CANCELLED);
				taskScheduler.completeTask(task);
			}
			else if (state == TaskState.Z7_TASK_STATE_OK)
			{
				taskScheduler.completeTask(task);
			}
			else if (state == TaskState.Z7_TASK_STATE_ERROR
					|| state == TaskState.Z7_TASK_STATE_CANCELLED
					|| state == TaskState.Z7_TASK_STATE_TIMED_OUT)
			{
				taskScheduler.completeTask(task);
			}
		}
		Z7Logger.finest(TAG, "Z7ClientService::processTask - end");
		return Result.SUCCESS;
	}
    
    // inserts the chat thread row for the given chat info
    public void insertChatThread(PendingImOperations op, ImContactInfo chatInfo, int id)
    {
        // Queues an insert on the chats uri with the contact row id appended; the last message
        // date is set only when there is a message body.
        ContentValues cv = new ContentValues();
        cv.put("groupchat", Integer.valueOf(0));
        cv.put("jid_resource", chatInfo.getStatusText());
        // Uses the current time, not the message's own date.
        cv.put("last_message_date", chatInfo.getMood() == null ? null : Long.valueOf(System.currentTimeMillis()));
        cv.put("last_unread_message", chatInfo.getMood());
        op.addOperation(
                ContentProviderOperation.newInsert(
                        ContentUris.withAppendedId(Chats.chatsUri, id)).withValues(cv).build());
        
    }

    /**
     * Merges an incoming roster entry into the stored one and queues the resulting write:
     * deletions queue deleteContact, stored contacts are rewritten only if something changed, and
     * new ones are inserted. A null user id throws.
     */
    public void insertOrUpdateContact(PendingImOperations op, ImRosterEntry entry, ImRosterEntry old)
    {
        boolean isUpdated = false;
        String userId = entry.getUserId();
        if (userId == null)
        {
            throw new RuntimeException("insertOrUpdateContact with no userId");
        }

        int key;
        Object value;
        if (old != null)
        {
        	
            // Handled before any field is merged, because the entry may not be in the contacts
            // table.
            if(entry.isDeleted())
            {
            	// removal. We process this first because it might not be in contacts table
            	deleteContact(op, entry);
            }
            else
            {
                // Walks every key the incoming entry carries.
                int[] keys = entry.getKeys();
                boolean isNewResourceMap = false;
                boolean isRemovedResourceMap = false;
                for (int i = 0; i < keys.length; i++)
                {
                	key = keys[i];
                    value = entry.get(key);
                    
                    // Resource maps are merged per resource: a resource reporting mode 7 is
                    // removed from the stored map and any other mode replaces it; an empty
                    // incoming map changes nothing.
                    if (key == Z7Base.RESOURCE_MAP_KEY && value != null)
                    {
                    	if (value instanceof PresenceList)
                    	{
                    		PresenceList newMap = (PresenceList) value;
                            // empty maps are ignored
                    		if(!newMap.isEmpty())
                    		{
                    			PresenceList toMap = (PresenceList) old.get(Z7Base.RESOURCE_MAP_KEY);
                                if (toMap == null)
                                {
                                	toMap = new PresenceList();
                                    old.put(Z7Base.RESOURCE_MAP_KEY, toMap );
                                }
                                List<String> resourceList = (List<String>) newMap.keys();
                                for (String curResource : resourceList)
                                {
                                	Z7RosterPresence presence = new Z7RosterPresence((FeedEntry) newMap.get(curResource)) ;
                                    // Example: the stored map has resources a and b, and the
                                    // incoming map has a at mode 7 and c at mode 1; the result
                                    // holds b and c.
                                    if (presence.getMode() == 7)
                                    {
                                    	toMap.remove(curResource);
                                        Z7Logger.fine(TAG, "presence map removed. " + entry.getUserId());
                                    }
                                    else
                                    {
                                    	toMap.put(curResource, presence);
                                        Z7Logger.fine(TAG, "presence map updated. " + curResource + "->" + presence + ": " + entry.getUserId());
                                    }
                                }
                                if (toMap == null || toMap.isEmpty()) {
                                    old.remove(Z7Base.RESOURCE_MAP_KEY);
                                    isRemovedResourceMap = true;
                                    Z7Logger.fine(TAG, "resource map cleared. " + entry.getUserId());
                                }
                                isNewResourceMap = true;
                                isUpdated = true;
                    		}
                    	}
                    	else
                    	{
                    		Z7Logger.warning(TAG, "resource map not ArrayMap." + value.getClass());
                    	}
                    }

                    // For every key other than COMPARE_SKIP_KEY, a null value removes the key and
                    // any other value replaces it; the value returned by remove or put tells
                    // whether anything changed.
                    if (key != Z7Base.COMPARE_SKIP_KEY)
                    {
                    	if (value == null)
                    	{
                            if (old.remove(key) != null) {
                                isUpdated = true;
                            }
                        }
                        else if (!value.equals(old.put(key, value)))
                        {
                            isUpdated = true;
                        }
                    }
                }
                    
                // An emptied resource map sets the contact to presence 7; otherwise choosePresence
                // derives the presence from the remaining resources.
                if (isRemovedResourceMap)
                {
                	old.setPresenceMode(7);
                	Z7Logger.finest(TAG, "resource map cleared. setting to offline " + entry.getUserId());
                }
                else if (isNewResourceMap)
                {
                	old.choosePresence();
                }
                    
                // Pending is compared separately, and a difference marks the row for writing.
                if (entry.getPending() != old.getPending())
                {
                	isUpdated = true;
                	old.setPending(entry.getPending());
                }
                
                // link to a phone contact for mylife accounts
               if (getFolder().isp.equals("mylife"))
               {
                  // For the isp checked here, the nickname is refreshed from a phone contact
                  // matching the id's local part, and a changed nickname counts as an update.
                  String oldNickname = old.getNickname();
                  linkContactToRaw(old);
                  if (!oldNickname.equals(old.getNickname()))
                  {
                      isUpdated = true;
                  }
               } 

                // Unchanged contacts queue nothing.
                if (isUpdated)
                {
                	saveContact(op, old, true, true);
                }
            }
        }
        else
        {
            // New contacts are inserted through saveContact with isUpdate false, which starts both
            // subscription columns at 0 unless the entry carries its own values.
            ImRosterEntry nuw = new ImRosterEntry(entry);
  
            if (getFolder().isp.equals("mylife"))
            {
            	linkContactToRaw(nuw);
            }
            
            nuw.setUserId(userId);
            saveContact(op, entry, false, true);
        }
    }

    /**
     * Turns an entry into queued operations: an update selected by username and account or an
     * insert, optional chat-thread and message rows, a presence row when a mode is set, and
     * address-book linking. A null user id throws.
     */
    protected void saveContact(PendingImOperations op, ImRosterEntry entry, boolean isUpdate, boolean updateChat)
    {
        String userId = entry.getUserId();
        if (userId == null)
        {
            throw new RuntimeException("insertOrUpdateContact with no userId");
        }

        String selection = null;
        String[] selectionArgs = null;

        ContentValues cv = new ContentValues();        
        cv.put("account", Integer.valueOf(folder.accountId));
        // Updates match on username and account; inserts instead start both subscription columns
        // at 0, and these are overwritten below when the entry carries values.
        if (isUpdate)
        {
            selection = "username=? AND account=?";
            selectionArgs = new String[] { userId, String.valueOf(folder.accountId) };
        }
        else
        {
            // On add, set subscription values to none
            cv.put("toSubscriptionStatus", Integer.valueOf(0));
            cv.put("fromSubscriptionStatus", Integer.valueOf(0));
        }

        // Without contact lists the default group name is used, so every written row gets a group
        // id.
        List contactList = new ArrayList(1);
        if (entry.hasContactLists())
        {
            contactList = entry.getContactLists();
        }

        if (contactList.isEmpty())
        {
            String protocol = folder.isp;
            contactList.add(imSettings.getDefaultGroupName());
        }

        // map group names to their db ids
        for (Iterator i = contactList.iterator(); i.hasNext();)
        {
            // Only the first group name is resolved and written; lookupOrInsertGroup may insert
            // the group immediately, outside the batch.
            String name = (String) i.next();
            cv.put("contactList", Integer.valueOf(lookupOrInsertGroup(name)));
            break; // we only use one group id in contacts
        }

        if (!isUpdate)
        {
            cv.put("username", userId);
        }
        
        if (getFolder().isp.equals("mylife") && !isUpdate)
        {
        	linkContactToRaw(entry);
        } 
        
        // An insert with no nickname uses the user id; an update with no nickname leaves the
        // stored one.
        if (entry.getNickname() != null)
        {
            cv.put("nickname", entry.getNickname());
        }
        else if (!isUpdate)
        {
            cv.put("nickname", userId);
        }

        // Example: a new entry carrying from-status 2 first gets 0 above and then 2 here.
        if (entry.hasFromSubscriptionStatus())
        {
            Z7Logger.info(TAG, "getFromSubscriptionStatus :" + entry.getFromSubscriptionStatus() + " from " + userId);
            cv.put("fromSubscriptionStatus", Integer.valueOf(entry.getFromSubscriptionStatus()));
        }
        if (entry.hasToSubscriptionStatus())
        {
            Z7Logger.info(TAG, "getToSubscriptionStatus :" + entry.getToSubscriptionStatus());
            cv.put("toSubscriptionStatus", Integer.valueOf(entry.getToSubscriptionStatus()));
        }

        if (entry.hasTimestamp())
        {
            Z7Logger.warning(TAG, "getTimestamp :"+ entry.getTimestamp());
        }

        if (entry.hasUnreadCount())
        {
            cv.put("unread", Integer.valueOf(entry.getUnreadCount()));
        }

        if (entry.hasAvatar())
        {
            avatarManager.onHashReceived(entry.getUserId(), entry
                    .getAvatar());
        }

        // cv always holds the account column, so this block always runs.
        if (cv.size() != 0)
        {
            if (!isUpdate)
            {
                ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(
                        Contacts.contactsUri).withValues(cv);
                cpo.withYieldAllowed(true);
                // The insert's position in the batch is stored as a provisional row id so that
                // hasExtraFlags holds for later saves; EntryInternalIdListener is handed the entry
                // when the operation is added.
                int insertPos = op.addOperation(cpo.build(), new EntryInternalIdListener(this, entry));

                if (entry.hasPresenceObject() && updateChat)
                {
                    ImContactInfo contactInfo = entry.getPresenceObject();
                    if (contactInfo.size() != 0) {
                        insertMessage(op, contactInfo);
                    }
                }
                // prefill id so that a later update made in cache
                // from callbacks/intents will work
                entry.setExtraFlags(insertPos);
                maybeLinkRawContact(userId, entry.getNickname());
                maybeLinkRawContact(userId, entry.getNickname());
            }
            else
            {
                // Updates touch only the columns set above; columns the entry does not carry keep
                // their stored values.
                op.addOperation(ContentProviderOperation.newUpdate(
                        Contacts.contactsUri).withValues(cv).withSelection(selection, selectionArgs).build());

                // An entry carrying a message adds a chat thread row when its row id is known, and
                // a message row only when updateChat is true.
                if (entry.hasPresenceObject())
                {
                    ImContactInfo lastMessage = entry.getPresenceObject();
                    if (lastMessage.size() == 0)
                    {
                        Z7Logger.warning(TAG, "fixthis. lastMessage is empty for " + entry);
                    }
                    else
                    {
                        if (entry.hasExtraFlags())
                        {
                            insertChatThread(op, lastMessage, entry.getExtraFlags());
                        }
                        if (updateChat)
                        {
                            insertMessage(op, lastMessage);
                        }
                    }
                }
            }

            // try to link the contact to a local contact
            if (userId.contains("@chat.facebook.com"))
            {
                // Ids containing the first checked suffix are linked by name, and ids containing
                // the second by phone number.
                linkRawContacts(userId, entry.getNickname());
            }
            else if (userId.contains("@ping.example"))
            {
                linkPhoneContact(userId);
            }
        }

		// Runs for inserts and updates alike, as well as when cv writes nothing new, so any entry
		// with a presence mode also gets a presence row.
		if (entry.hasPresenceMode())
		{
			updatePresenceRow(op, entry);
		}
    }

    /**
     * Sets the active chat for this account. While a chat is active, messages received
     * for it do not increase its unread count.
     * 
     * @param email
     * @param setActive true to set this chat as active, else false to deactivate it
     */
    public void setActiveChat(String email, boolean setActive) {
        // The unread count is cleared whether the chat is opened or closed; closing clears the
        // active chat only when the email matches exactly.
        clearUnreadCount(email);
        if (setActive == true) {
            activeChatEmail = email;
        } else if (email.equals(activeChatEmail)) {
            activeChatEmail = null;
        }
    }

    /**
     * Maps an account protocol name to the contacts provider protocol type.
     */
    
    private int mapProtocol(String accountProtocol)
    {
        // Unknown protocols are logged and mapped to 5.
        ProtocolType protocolType = ProtocolType.lookup(accountProtocol);
        int type;
        if (protocolType == null)
        {
            Z7Logger.severe(TAG, "could not map protocol " + accountProtocol);
            type = 5;
        }
        else
        {
            type = protocolType.typeCode;
        }
        return type;
    }

    /**
     * Maps from the inbound protocol status to provider status values
     */
    private int mapPresenceMode(int expo)
    {
        // Example: 1 maps to AVAILABLE; 2, 4 and 5 to AWAY; 3 to DO_NOT_DISTURB; 6 to INVISIBLE;
        // any other value, such as 0 or 7, to OFFLINE.
        switch (expo)
        {
        case 1:
            return ContactsContract.StatusUpdates.AVAILABLE;
        case 2:
        case 4:
        case 5:
            return ContactsContract.StatusUpdates.AWAY;
        case 3:
            return ContactsContract.StatusUpdates.DO_NOT_DISTURB;
        case 6:
            return ContactsContract.StatusUpdates.INVISIBLE;
        }
        return ContactsContract.StatusUpdates.OFFLINE;
    }

    /**
     * Queues the insert of a message row for the given message.
     * @param op
     * @param entry
     */
    private void insertMessage(PendingImOperations op, ImContactInfo entry)
    {
        // Falls back to the current time when the message has no date.
        long timestamp;
        if(entry.hasDate())
        {
            timestamp = entry.getDate().getTime();
        }
        else
        {
            timestamp = System.currentTimeMillis();
        }
        final boolean incoming = entry.isIncoming();
        // Type 1 marks incoming and 0 outgoing; the contact column names the sender for incoming
        // messages and the recipient for outgoing ones.
        int messageType = incoming ? 1 : 0;
        String userId = incoming ? entry.getDisplayName() : entry.getAvatarHash();
        
        ContentValues cv = new ContentValues();
        cv.put("account", Integer.valueOf(folder.accountId));
        cv.put("contact", userId);        
        cv.put("body", entry.getMood());
        cv.put("date", Long.valueOf(timestamp));
        cv.put("type", Integer.valueOf(messageType));
        
        // InternalIdForwarder is attached to the insert and receives the message entry.
        op.addOperation(ContentProviderOperation.newInsert(Messages.messagesUri).withValues(cv).build(), new InternalIdForwarder(this, entry));
    }

    protected void updatePresenceRow(PendingImOperations op, ImRosterEntry entry)
    {
        Z7Logger.info(TAG, "updatePresenceOp, presence type " + entry.getPresenceMode()
                + ", status text " + entry.getStatusText());

        // Writes to the system status table immediately, before the presence row is even queued.
        syncSinglePresence(entry);
        ContentValues cv = new ContentValues();
        cv.put("status", entry.getStatusText());
        cv.put("mode", Integer.valueOf(entry.getPresenceMode()));
        cv.put("contact", entry.getUserId());
        cv.put("account_id", Integer.valueOf(folder.accountId));
        cv.put("prefromSubscriptionStatus", Integer.valueOf(entry.getPending())); 
        String clause = null;
        String[] clauseArgs = null;

        // A null resource map writes an explicit null so that a stale map is cleared; a
        // serialization failure leaves the column out of the write.
        if (entry.hasResourceMap())
        {
        	PresenceList presenceList = entry.getResourceMap();

            Z7Logger.finest(TAG, "updatePresence: resourcePresenceMap contents: "
                            + presenceList);
            try
            {
                byte[] bytes = Serializer.serialize(presenceList);
                cv.put("resource_map", bytes);
            }
            catch (Exception e)
            {
                Z7Logger.warning(TAG, e.getMessage(), e);
            }
        }
        else
        {
            cv.put("resource_map", (byte[]) null);
        }
        
        // Linked contacts update their existing presence row by contact and account; unlinked ones
        // get a new row inserted.
        if (entry.isLinked())
        {
            clause = "contact=? AND account_id=?";
            clauseArgs = new String[] { entry.getUserId(), String.valueOf(folder.accountId) };
            op.addOperation(ContentProviderOperation.newUpdate(
                    Presence.presenceUri).withValues(cv).withSelection(clause, clauseArgs).build());
        }
        else
        {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(Presence.presenceUri);
            builder.withValues(cv);
            op.addOperation(builder.build());
        }
        
        // notify other clients
        Intent intent = new Intent("com.valrevio.Z7.IM_PRESENCE_UPDATED");
        // The broadcast goes out at once, while the presence callback is queued on the batch.
        intent.putExtra("account_id", folder.accountId);
        intent.putExtra("email", entry.getUserId());
        intent.putExtra("status", entry.getPresenceMode());
        syncSession.getBroadcaster().broadcast(intent, folder.getSourceId());
        
        op.enqueue(AccountRef.IM_CALLBACK_CONTACT_PRESENCE_UPDATED, entry.getUserId());
    }

    public void syncPresenceToContacts(boolean goOffline)
    {
        // Syncs every contact, including those already synced.
        syncPresence(goOffline, false);
    }

    /**
     * 
     * @param goOffline Set all contacts to go offline
     * @param isOnlyAddNotExist Only sync contacts that were not synced yet
     */
    public void syncPresence(boolean goOffline, boolean isOnlyAddNotExist)
    {
        // Example: syncPresence(true, false) sets every loaded contact to 0 with no status in
        // memory only, which maps to OFFLINE in the system table; the contacts table is not
        // changed.
        Z7Logger.fine(TAG , "Sync presence to contacts, current account:" + folder.nickname + ", isClear:" + goOffline + ", isOnlyAddNotExist:" + isOnlyAddNotExist);
        Collection<ImRosterEntry> contacts = loadContacts().values();
        for (ImRosterEntry entry : contacts)
        {
            if (goOffline)
            {
                entry.setPresenceMode(0);
                entry.setStatusText((String)null);
            }
            
            // With isOnlyAddNotExist, buddies already recorded in syncedBuddies are skipped.
            if (isOnlyAddNotExist)
            {
                if (!syncedBuddies.contains(entry.getUserId()))
                {
                    syncSinglePresence(entry);
                }
                else
                {
                    Z7Logger.fine(TAG, "Buddy["+entry.getUserId()+"] has synced");
                }
            }
            else
            {
                syncSinglePresence(entry);
            }
        }
    }
    
    private void syncSinglePresence(ImRosterEntry entry)
    {
        // Writes one status row to the system contacts provider at once (not batched), keyed by IM
        // handle and protocol, then records the buddy as synced.
        String contact = entry.getUserId();

        int newPresence = mapPresenceMode(entry.getPresenceMode());
        String presDesc = (!TextUtils.isEmpty(entry.getStatusText())) ? entry.getStatusText() : "Empty";

        Z7Logger.info(TAG,"syncPresenceToContacts, presnece for " + contact + " changed. newPresence(" + newPresence + " / " + presDesc + ")");
        
        ContentValues values = new ContentValues();
        
        int type = mapProtocol(getFolder().isp);
        values.put("protocol", Integer.valueOf(type));
        // mapProtocol turns unknown protocols into 5, so -1 only appears when the ProtocolType
        // itself carries that code, and only then is the custom name added.
        if(type == -1)
        {
           String imTypeName = ProtocolType.lookup(getFolder().isp).customName;
           values.put("custom_protocol", imTypeName);
        }
        values.put("im_handle", contact);
        values.put("mode", Integer.valueOf(newPresence));
        values.put("status", presDesc);
        try
        {
            // A failing insert is only logged; the buddy is still recorded as synced below.
            context.getContentResolver().insert(ContactsContract.StatusUpdates.CONTENT_URI, values);
        }
        catch (Exception e)
        {
            Z7Logger.severe(TAG, "syncSinglePresence encounter exception - ", e);
        }
        
        // Recorded only once, so repeated syncs do not grow the list.
        if (!syncedBuddies.contains(entry.getUserId()))
        {
          syncedBuddies.add(entry.getUserId());
        }
    }

    private String lookupGroupName(int groupId)
    {
        // All groups of the account are read on every call; an unknown id returns null.
        Hashtable groups = new Hashtable();
        String selection = "account=" + folder.accountId;
        Cursor cursor = context.getContentResolver().query(ContactLists.contactListsUri, new String[]{"_id", "name"}, selection, null, null);
        try
        {
            if(cursor != null && cursor.moveToFirst())
            {
                do
                {
                    groups.put(cursor.getInt(0), cursor.getString(1));
                }while(cursor.moveToNext());
            }
        }
        finally
        {
            if(cursor !=null) cursor.close();
        }
        // The map key is the boxed int from the cursor, so the lookup by boxed groupId matches.
        return (String)groups.get(groupId);
    }
    
    private int lookupOrInsertGroup(String group)
    {
        // Loads every group of the account into a name-to-id map and looks the name up there.
        HashMap groupToId = new HashMap();
        String selection = "account=" + folder.accountId;
        Cursor groupsCursor = context.getContentResolver().query(ContactLists.contactListsUri, new String[]{"_id", "name"}, selection, null, null);
        try
        {
            if (groupsCursor != null && groupsCursor.moveToFirst())
            {
                do
                {
                    groupToId.put(groupsCursor.getString(1), groupsCursor.getInt(0));
                }
                while (groupsCursor.moveToNext());
            }
        }
        finally
        {
            if(groupsCursor != null) groupsCursor.close();
        }
        
        int id = -1;    
        // A missing group is inserted immediately rather than queued; if the insert returns no
        // uri, -1 is returned and stored as the contact's group.
        if (groupToId.containsKey(group))
        {
            id = ((Integer) groupToId.get(group)).intValue();
        }
        else
        {
            Uri uri = ContactLists.contactListsUri;
            ContentValues cv = new ContentValues();
            cv.put("name", group);
            cv.put("account", Integer.valueOf(folder.accountId));
            Uri groupId = context.getContentResolver().insert(uri, cv);
            if(groupId == null)
            {
                Z7Logger.severe(TAG, "insert failed for " + uri + " " + cv);
            }
            else
            {
                id = (int)ContentUris.parseId(groupId);
                groupToId.put(group, id);  
            }
        }
        return id;
    }
    
    public HashMap loadContacts()
    {
        // Reads every contact of the account through the account-scoped uri.
        Uri contactsByAccountUri = ContentUris.withAppendedId(Contacts.contactsAccountUri, folder.accountId);
        
        HashMap contacts = new HashMap();
        Cursor contactCursor = this.context.getContentResolver().query(contactsByAccountUri, contactColumns, null, null, null);
        try
        {
            if (contactCursor != null && contactCursor.moveToFirst())
            {
                do
                {
                    ImRosterEntry contact = contactFromCursor(contactCursor);
                    // Keyed by user id; if two rows share an id, the later row replaces the
                    // earlier.
                    contacts.put(contact.getUserId(), contact);
                }
                while (contactCursor.moveToNext());
            }
        }
        finally
        {
            if(contactCursor != null) contactCursor.close();
        }
        return contacts;
    }
    
    public Z7ImPresence getPresence()
    {
        return currentPresence;
    }

    private void deleteContact(PendingImOperations ops, ImRosterEntry entry)
    {
        // The contact row is deleted by username and account; the presence reset and chat removal
        // below need the row id in extraFlags.
        ops.addOperation(ContentProviderOperation.newDelete(
                Contacts.contactsUri).withSelection("username=? AND account=?",
                        new String[] { entry.getUserId(), String.valueOf(folder.accountId) } )
                        .build());
        
        // clear the presence and remove the chat too
        if(entry.hasExtraFlags())
        {
        	// Presence 7 with an empty status is queued as a presence write before the chats of
        	// this contact id are deleted.
        	entry.setPresenceMode(7);
            entry.setStatusText("");
            updatePresenceRow(ops, entry);
            ops.addOperation(ContentProviderOperation.newDelete(Chats.chatsUri)
                    .withSelection("contact_id=" + entry.getExtraFlags(), null).build());
        }
        
        // The removed callback is queued on the batch, while the intent and the avatar cleanup
        // happen at once.
        ImResult result = new ImResult(folder.accountId, entry.getUserId());
        ops.enqueue(AccountRef.IM_CALLBACK_CONTACT_REMOVED, result);

        // dispatch contact removed intent
        Intent intent = new Intent("com.valrevio.Z7.IM_CONTACT_REMOVED");
        intent.putExtra("account_id", folder.accountId);
        intent.putExtra("email", entry.getUserId());
        if (entry.hasTextPayload() && entry.getTextPayload().hasText()) {
            intent.putExtra("text_payload", entry.getTextPayload().getText());
        }
        syncSession.getBroadcaster().broadcast(intent, folder.getSourceId());
        avatarManager.onContactDeleted(entry.getUserId());
    }

    public void removeBuddy(ImRosterEntry entry)
    {
        // Deletes through its own batch and only logs whether the apply succeeded.
        if (entry != null)
        {   
            PendingImOperations ops = new PendingImOperations(context, getFolder(),
                    syncSession.getEngineBridge());
            deleteContact(ops, entry);
            if (ops.apply())
            {
                Z7Logger.info(TAG, String.format("Deleted buddy %s from account %s", entry.getUserId(), folder));
            }
            else
            {
                Z7Logger.warning(TAG, String.format("Could not delete buddy %s from account %s", entry.getUserId(), folder));
            }
        }
    }

    /**
     * Stores the specified presence to the accounts table
     * @param presence
     */
    private void storePresence(Z7ImPresence presence)
    {
        // Updates the account row at once, not through a batch; a null status leaves the stored
        // status text unchanged.
        ContentValues cv = new ContentValues();
        cv.put("im_mode", Integer.valueOf(presence.getMode()));
        if (presence.getStatus() != null) {
            cv.put("im_status", presence.getStatus());
        }

        // Selects the account row by this account's id.
        context.getContentResolver().update(Accounts.accountsUri, cv, "account_id=" + folder.accountId, null);
    }

    public void setSetting(Z7SettingKey settingKey, Object value)
    {
        // the value type is taken from the setting name
        if(value == null || !(value instanceof Boolean) && !(value instanceof Integer) && !(value instanceof String))
        {
            throw new RuntimeException("setting value cannot be handled " + value);
        }
        PreferenceEditor editor = PreferencesFactory.getAccountPreferences(syncSession.getContext(),
                folder.accountId, folder.getSourceId()).newEditor();
        // The value type comes from the key name: _STRING keys store a string, _BOOLEAN or
        // checkbox keys a boolean, _INTEGER keys an int. Any other key throws, and a value of the
        // wrong type fails its cast.
        String name = settingKey.toString();
        // Example: Z7_IM_CLIENT_SETTING_PRESENCE_INTEGER contains _INTEGER, so the value is stored
        // with putInt.
        if(name.contains("_STRING"))
        {
            editor.putString(name, (String)value);
        }
        else if(name.contains("_BOOLEAN") || name.contains("checkbox"))
        {
            editor.putBoolean(name, ((Boolean)value).booleanValue());
        }
        else if(name.contains("_INTEGER"))
        {
            editor.putInt(name, ((Integer)value).intValue());
        }
        else
        {
            throw new RuntimeException("setting must indicate the type string/boolean/integer " + settingKey);
        }
        // Each call commits on its own, so several settings written in a row are not atomic.
        editor.commit();
    }

    public Object getSetting(Z7SettingKey setting)
    {
        Z7Preferences props = PreferencesFactory.getAccountPreferences(syncSession.getContext(),
                folder.accountId, folder.getSourceId());
        // Missing values come back as null for strings, false for booleans and -1 for integers;
        // callers such as the constructor and start test for these defaults.
        Object value = null;
        String name = setting.toString();
        if(name.contains("_STRING"))
        {
            value = props.getString(name, null);
        }
        else if(name.contains("_BOOLEAN") || name.contains("checkbox"))
        {
            value = Boolean.valueOf(props.getBoolean(name, false));
        }
        else if(name.contains("_INTEGER"))
        {
            value = props.getInt(name, -1);
        }
        else
        {
            throw new RuntimeException("setting not handled " + setting);
        }
        return value;
    }
    
    public ImGatewayStatus getGatewayStatus()
    {
        return gatewayStatus;
    }
    
    public int getOperationMode()
    {
        return operationMode;
    }


    public void handleClientNotification(IntProvider origin, Object data)
    {
        // The first matching branch wins, so their order decides the outcome when several
        // conditions hold.
        Z7Logger.finest(TAG, "handleClientNotification. Account " + folder + " status: " + folder.status + " , endpoint status: " + folder.endpointState);

        // Account status 6 with endpoint state 2 forces offline with the expired reason.
        if (folder.status == 6 && folder.endpointState == 2)
        {
            setOperationModeWithReason(0, ImReason.Z7_REASON_ACCOUNT_EXPIRED);
        }
        else if (previousAccountStatus == 4 && folder.status == 3)
        {
            // Example: status 4 followed by status 3 sets the gateway ONLINE without a
            // notification and switches to mode 2.
            gatewayStatus = ImGatewayStatus.Z7_GATEWAY_ONLINE;
            setOperationMode(2);
        }
        else if (((folder.status == 3) || (folder.status == 2))
                && folder.endpointState == 1)
        {
            // Status 3 or 2 with endpoint state 1 posts a gateway recovery task.
            notifyClientStatus();
        }
        else if (folder.endpointState == 2 && (gatewayStatus == ImGatewayStatus.Z7_GATEWAY_ONLINE || gatewayStatus == ImGatewayStatus.Z7_GATEWAY_UNKNOWN))
        {
            // Endpoint state 2 with an ONLINE or UNKNOWN gateway reports it UNREACHABLE through
            // processGatewayStatus.
            processGatewayStatus(ImGatewayStatus.Z7_GATEWAY_UNREACHABLE);
        }
        else if (folder.status == 4)
        {
            setOperationModeWithReason(0, ImReason.Z7_REASON_INVALID_PASSWORD);
        }
        
        // Updated on every call, so the 4-to-3 check only looks at consecutive notifications.
        previousAccountStatus = folder.status;
    }

    @Override
    protected void onInitialize()
    {
        // Re-registers the callback handler
        notifier.register( callbackHandler, null, folder.getSourceId() );
    }

    public void setUiActive(boolean isActive)
    {
        // Only real changes count; each one records activity with updateType true, which re-arms
        // the inactivity timer only once the UI has become inactive.
        if (isActive != uiActive)
        {
            Z7Logger.finest(TAG, "setUIStateActive: mIsUIActive=" + uiActive + "; isActive=" + isActive);
            uiActive = isActive;
            onActivityObserved(true);
        }
    }

    protected void cancelOperationModeTimer()
    {
        Z7Logger.finest(TAG, "About to cancel operation mode change timer if exists");
        // Disabling also resets the retry count, so the next timeout starts from zero retries.
        operationModeTimer.disable();
        retryCount = 0;
    }

    void resyncOnlineContacts()
    {
        ArrayList list = new ArrayList();
        // Contacts with from-status 3 are marked for resync and removed, each in its own batch,
        // then one roster-updated task lists them all.
        for (Iterator it = loadContacts().values().iterator(); it.hasNext();)
        {
            ImRosterEntry contact = (ImRosterEntry) it.next();
            if (contact.getFromSubscriptionStatus() == 3)
            {
                list.add(contact.getUserId());
                // Set on the entry just before it is removed.
                contact.setPendingResync(true);
                removeBuddy(contact);
            }
        }
        if (!list.isEmpty())
        {
            taskScheduler.submitTask(ImTask.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, list);
        }
    }

    public void scheduleGatewayNotification(ImGatewayStatus status)
    {
        // replaces any notification that is still queued
        taskScheduler.cancelTask(gatewayNotificationTaskId);
        // The parameter is only logged; the request carries the gatewayStatus field, which every
        // caller has already set to that value.
        Z7Logger.info(TAG, String.format("Scheduling gateway status notification for account %s: %s", folder, status.toString()));
        GatewayStatusRequest req = new GatewayStatusRequest();
        // Queued as a task only so that gateway notifications keep their order with the other
        // queued work.
        req.setStatus(gatewayStatus.getValue());
        gatewayNotificationTaskId = taskScheduler.submitTask(ImTask.Z7_TASK_IM_NOTIFY_GATEWAY_STATUS, req);
    }

    public boolean onInstantMessageReceived(InstantMessage message)
    {
        Z7Logger.info(TAG, String.format("Account %s received instant message from %s, length: %d", folder,
                message.getSender(), Integer.valueOf(message.getBody().length())));
        // Route, receipt, session and thread keys are removed before the message is stored as the
        // contact's last message.
        message.remove(Z7Base.MESSAGE_ROUTE_KEY);
        message.remove(Z7Base.MESSAGE_RECEIPT_KEY);
        message.remove(Z7Base.MESSAGE_SESSION_KEY);
        message.remove(Z7Base.MESSAGE_THREAD_KEY);
        // Messages without a date get the receive time, so insertMessage and the new-message
        // intent get a date.
        if (!message.hasDate())
        {
            message.setDate(new Date());
        }
        ImRosterEntry entry = findContact(message.getSender());
        entry.setPresenceObject(message);
        String email = message.getSender();
        if (TextUtils.isEmpty(entry.getNickname())) {}
        // messages for the active chat do not count as unread
        if (activeChatEmail != null && activeChatEmail.equalsIgnoreCase(email))
        {
            // Messages for the active chat keep the count at 0; otherwise an unset count becomes 1
            // and any other count grows by one.
            entry.setUnreadCount(0);
        }
        else
        {
            entry.setUnreadCount(entry.hasUnreadCount() ? entry.getUnreadCount() + 1 : 1);
        }
        PendingImOperations ops = new PendingImOperations(context, getFolder(), syncSession.getEngineBridge());
        // Contacts with no presence get 7, so saveContact always queues a presence row for the
        // sender.
        if (!entry.hasPresenceMode())
        {
            entry.setPresenceMode(7);
        }
        // Saved as an update when the sender has a row id and inserted otherwise, with chat
        // updating off; the message row is queued separately below.
        saveContact(ops, entry, entry.hasExtraFlags(), false);
        ImContactInfo contactInfo = entry.getPresenceObject();
        insertMessage(ops, contactInfo);
        ops.apply();
        ArrayList list = new ArrayList();
        list.add(email);
        taskScheduler.submitTask(ImTask.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, list);
        taskScheduler.submitTask(ImTask.Z7_TASK_IM_NOTIFY_NEW_MESSAGE, contactInfo);
        // Always returns true once the message has been stored and the notifications queued.
        return true;
    }

    public AvatarManager getAvatarManager()
    {
        return avatarManager;
    }

    public TaskProcessor getTaskScheduler()
    {
        return taskScheduler;
    }

    public void notifyClientStatus()
    {
        // Without a session handler no recovery task is posted.
        final Handler q = this.syncSession.getHandler();
        if (q != null)
        {
            final int accucount = getFolder().accountId;
            q.post(new GatewayRecoveryTask(this, accucount, this));
        }

    }
    
    public void sendPingInvite(int type, String firstName, String lastName, String defaultPingNumber, 
          long nativeId, String msisdn, final ArrayList nameArray, final ArrayList phoneNumberOrEmailArray, String inviteTemplate, String inviterEmail) {
        // Type 2 builds an email-invite task with the names and a listener; other types send an
        // SMS invite built from the template and then broadcast that an invite was sent.
        if (type == 2)
        {
          SDTask t = new SDTask(SdTaskType.PING_SEND_EMAIL_INVITE, null);
          t.setCallback(new PingInviteListener(this, nativeId));
          t.setParam(4, firstName);
          t.setParam(5, lastName);
        }
        else
        {
             // The inviter's local part is appended as the u parameter, so an inviter address
             // whose local part is ann adds ?u=ann to the template.
             String inviteUrl = inviteTemplate + "?u=" + inviterEmail.split("@")[0];

             // the text before the link is moved behind it
             int index = inviteUrl.indexOf("http://");
             String invitedMessage = inviteUrl.substring(0, index);
             String invite = inviteUrl.substring(index) + " " + invitedMessage;
             sendPingSubscription(msisdn, invite);
             
             Intent intent = new Intent("com.valrevio.Z7.PING_INVITE_SENT");
             intent.putExtra("native_contact_id", nativeId);
             syncSession.getBroadcaster().broadcast(intent, folder.getSourceId());
        }
    }
    
    /**
     * Marks contacts in the ping provider that match subscribed = ? with PingConstants.zeroArgs as
     * subscribed and returns their phone numbers; any error is logged and whatever was collected
     * so far is returned.
     */
    public ArrayList syncPingSubscriptions() {
        ArrayList contacts = new ArrayList();
            Cursor contactsCursor = null;
            try{
               // The cursor is closed in the finally block even when the query or the batch fails.
               contactsCursor = context.getContentResolver().query(
                        PingContactsContract.PING_CONTACTS_URI, PingConstants.idContactProjection,
                        "subscribed = ?", PingConstants.zeroArgs, null);
                if (contactsCursor != null && contactsCursor.moveToFirst())
                {
                   // invite sent, send subscription
                   ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                   
                   // The loop stops when the rows run out or once the list holds 100 numbers; the
                   // check runs after each row, so the last row can push the list past 100.
                   do
                   {
                      long nativeId = contactsCursor.getLong(1);
                      // The client's own msisdn is read for each row and passed to the
                      // phone-number lookup.
                      String msisdn = PreferencesFactory.getClientPreferences(
                            syncSession.getContext(),
                              syncSession.getClientId()).getString("msisdn", "");
                      ArrayList<String> phoneNumbers = AddressBookUtils
                            .getPhoneNumberStrings(nativeId, true, true,
                                    context, msisdn);
   
                      if (phoneNumbers.size() > 0) {   
                         contacts.addAll(phoneNumbers);
                      }
   
                      // Update the subscribed state to 1 for this contact...
                      long contactRowId = contactsCursor.getLong(0);
                      // Each visited row is marked subscribed, including rows that yielded no
                      // numbers.
                      ContentValues values = new ContentValues();
                      values.put("subscribed", Integer.valueOf(1));
                      operations.add(ContentProviderOperation
                            .newUpdate(PingContactsContract.PING_CONTACTS_URI)
                            .withValues(values)
                            .withSelection("_id = ?", new String[] { String.valueOf(contactRowId) })
                            .build());
   
                   } while ((contactsCursor.moveToNext()) && (contacts.size() < 100));
   
                   // Write subscription status for newly subscribed contacts
                   if (operations.size() > 0) {
                      // The batch is applied only if a client for the provider authority can be
                      // acquired, and the client is released afterwards.
                      ContentProviderClient client = context
                            .getContentResolver()
                            .acquireContentProviderClient(
                                   "com.valrevio.Z7.PingContentProvider");
                      if(client != null){   
                         try {
                            client
                                  .applyBatch(operations);
                         } catch (Exception e) {
                            Z7Logger.severe(TAG,
                                  "Error in applyBatch ", e);
                         } finally {
                            client.release();
                         }
                      }
                   }
                }
            }
            catch(Exception e){
               Z7Logger.severe(TAG,"exception while checking for deleted contacts: ", e);
            }
            finally{
               if(contactsCursor != null)
                  contactsCursor.close();
            }
            
            // The returned list is empty when no row matched.
            return contacts;
    }
    
    public void notifyOnNetworkChange(){
       // The subscription work runs later through the task queue.
       taskScheduler.submitTask(ImTask.Z7_TASK_IM_SEND_SUBSCRIBE_NETWORK_CHANGE, null);
    }
    
    private void maybeLinkRawContact(String contactAddress, String name) {
    	// Linking happens only when ping is enabled, and only for ids containing one of the two
    	// checked suffixes.
    	if (PingUtils.isPingEnabled(context)) {
    		if (contactAddress.contains("@chat.facebook.com"))
    		{
    		   linkRawContacts(contactAddress, name);
    		}
    		else if (contactAddress.contains("@ping.example")) {
    			linkPhoneContact(contactAddress);   				
    		}
    	}
    }
    
    private void linkRawContacts(String contactAddress, String name)
    {
        // A blank name has nothing to match, so nothing is linked.
        if(name == null || name.trim().length() == 0) {
        	// no name to match
        	return;
        }
        // first check if already linked
        ContactRecord rawContact = AddressBookUtils.findContactByIm(contactAddress, context);
        // An address already attached to an address-book contact is not linked again.
        if (rawContact != null) {
        	return;
        }
        // Candidate contacts are found by name, and the IM address is added to each distinct raw
        // contact once.
        ArrayList<ContactRecord> matchingContacts = AddressBookUtils.getContactsByIm(name, context);
        if (matchingContacts == null || matchingContacts.isEmpty()) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "No Raw Contact found for " + name);
            }

            return;
        }

        ArrayList<Long> linkedRawIds = new ArrayList<Long>(); 
        int protocol = mapProtocol(getFolder().isp);
        String protocolName = ProtocolType.lookup(getFolder().isp).customName;
        for (ContactRecord rawContactRecord : matchingContacts) {
          long rawContactId = rawContactRecord.getRowId();
          // Skips raw contacts already handled in this call, so each raw id gets at most one
          // inserted address.
          if(linkedRawIds.contains(rawContactId)) {
        	  continue;
          }
          AddressBookUtils.insertImAddress(rawContactId, contactAddress, protocol, protocolName, context);
          linkedRawIds.add(rawContactId);
        }
    }

    protected void linkContactToRaw(ImRosterEntry entry) {
        String userId = entry.getUserId();
        String phone = null;
        // The phone number is the part before '@', or the whole id when there is no '@'.
        int at = userId.indexOf('@');
        if (at >= 0) {
            phone = userId.substring(0, at);
        } else {
            phone = userId;
        }

        // Only the nickname changes, and only when a contact with that phone number exists.
        ContactRecord rawContact = AddressBookUtils.findContactByPhone(phone, context);
        if (rawContact != null) {
           entry.setNickname(rawContact.getDisplayName());           
        }
    }
    
    /**
     * Links a phone based contact to the matching local contact
     */
    private void linkPhoneContact(String userId)
    {
        // An id already present in the address book is not linked again.
        ContactRecord rawContact = AddressBookUtils.findContactByIm(userId, this.context);
        if (rawContact != null)
            return;
        
        String phone = null;
        // the phone number is the part before the '@'
        int at = userId.indexOf('@');
        if(at >= 0)
        {
            phone = userId.substring(0, at);
        }
        else
        {
            phone = userId;
        }
        
        // Without a phone match this only logs.
        rawContact = AddressBookUtils.findContactByPhone(phone, this.context);
        if(rawContact == null) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "No Raw Contact found for Phone " + phone);
            }            
            return;
        }

        // Adds the IM address to the matching raw contact under this account's protocol.
        AddressBookUtils.insertImAddress(rawContact.getRowId(), userId, mapProtocol(getFolder().isp), ProtocolType.lookup(getFolder().isp).customName, this.context);
    } 
    
    public void sendPingSubscription(String msisdn, String msg) {
      // Example: an msisdn of 123@host becomes +123, and +123@host stays +123; the SMS goes to
      // that number.
      String number = msisdn.split("@")[0].startsWith("+") ? msisdn.split("@")[0] : "+"+msisdn.split("@")[0];
      PingUtils.sendSms(number, msg);
     }
    
}
