package com.pelvitec.Z7.service.eas;
import com.pelvitec.sync.SyncItem;

import com.pelvitec.activesync.logging.LogLevel;
import android.util.Log;

import com.pelvitec.Z7.service.eas.dao.AccountStore;
import com.pelvitec.Z7.service.eas.dao.IZ7AppointmentDao;
import com.pelvitec.Z7.service.eas.contact.MeetingResponse;
import com.pelvitec.Z7.service.eas.entity.assembler.Z7AppointmentAssembler;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.eas.task.EasCalendarSyncManager;
import com.pelvitec.Z7.service.eas.task.Z7SimpleEasTask;
import com.pelvitec.Z7.service.persistence.MeetingRequestHelper;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.eas.protocol.entity.EasMeetingResponse;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;
import com.pelvitec.eas.protocol.sync.SyncProperties;
import com.pelvitec.eas.service.IActiveSyncService;
import com.pelvitec.eas.service.response.IEasMeetingResponseHandler;
import com.pelvitec.eas.task.EASTask;
import com.pelvitec.eas.task.EasMeetingResponseTask;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7MeetingParticipant;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncItemResult;
import com.pelvitec.sync.Z7SyncMap;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.sync.Z7SyncServiceInfo;
import com.pelvitec.sync.Z7SyncTxLog;
import com.pelvitec.sync.Z7TransactionalStore;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Calendar sync handler. Flushes and update checks are handed to the scheduler instead of running
 * inline. Local changes are turned into EAS calendar events, and the items sent are tracked so
 * their log entries can be completed after the server answers.
 */
public class EasCalendarSyncContentHandler extends EasSDSyncContentHandlerImpl {

    private static final String LOGGER_TAG = "EasCalendarSyncContentHandler";
    /**
     * Holds the items queued by the last addPendingChanges call, keyed by server id, or by local
     * id for new items.
     */
    private Map<String, SyncItem2> mSentItemsMap = new HashMap<String, SyncItem2>();

    private final EasCalendarSyncManager mCalSyncManager;
    private KeyMapper mKeyMapper;
    private AccountStore mMeetingRequestDAO;

    public EasCalendarSyncContentHandler(EASAccount account, ClientContext context, short handlerType,
            Z7TransactionalStore txMapStore, Z7ClientSyncDataStore dataStore, Z7SyncServiceInfo svcInfo, Z7SyncTxLog txLog,
            boolean reverseSync) {
        super(account, context, handlerType, txMapStore, dataStore, svcInfo, txLog, reverseSync);
        // The key mapper and meeting request DAO come from the account preferences, so they are
        // shared with everything else that uses those preferences.
        mCalSyncManager = new EasCalendarSyncManager(account, this);
        mKeyMapper = account.getEasAccountPreferences().getKeyMapper();
        mMeetingRequestDAO = account.getEasAccountPreferences().getMeetingRequestMapper();
    }

    /**
     * Calendar override, we need to pass the pending changes
     * on to the scheduler
     */
    @Override 
    public synchronized boolean sendPendingChanges(boolean isEndOfFlush) {
        // The flush is always handed to the scheduler with hasChanges set, and false is always
        // returned whatever the scheduler does.
        if(Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "SDSyncContentHandlerImpl", "sendPendingChanges");
        }
        
        executeSync(0,true);
        
        return false;
    }

    /**
     * Calendar override, we need to pass the check for updates
     * on to the scheduler
     */
    @Override
    public synchronized Result checkForUpdates(int checkReason) {
        // The check is handed to the scheduler without probing for local changes, so every
        // syncable folder is scheduled. Z7_OK is always returned.
        if(Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "SDSyncContentHandlerImpl", "checkForUpdates, reason=" + checkReason);
        }
        
        executeSync(checkReason,false);
        
        return Result.Z7_OK;
    }
    
    /**
     * Here we must tell the scheduler to sync the current folders
     * with the received flags
     * @param syncReason
     * @param hasChanges
     */
    private void executeSync(final int syncReason, final boolean hasChanges) {
        // Sync is skipped entirely when the account status is 4, or when service 257 is paused or
        // not enabled.
        if (getAccount().m_accountStatus == 4 ||
            getAccount().isServicePaused((short) 257)||
            !getAccount().isServiceEnabled((short) 257)) { 

            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "SDSyncContentHandlerImpl", "Not sending data, relogin pending or service is paused/not enabled");
            }
            return;
        }
        
        List<Folder> folders = null;
        List<Folder> syncableFolders = new LinkedList<Folder>();

        folders = getAccount().getEasAccountPreferences().getFolderSerializer().getFoldersByContentTarget(ExchangeSyncTask.SyncTarget.Calendar);
        for (Folder folder: folders) {
            if (folder.isSyncable()) {
                syncableFolders.add(folder);
            }
        }

        // The probe calls addPendingChanges on the same handler, so it has the same side effects
        // as a real send: it resets mSentItemsMap, writes key mappings, removes stale log entries
        // and lowers the batch estimate.
        if (hasChanges) {

            folders = new LinkedList<Folder>();

            for (Folder folder: syncableFolders) {
                ExchangeSyncContent<EasCalendarEvent> pendingChanges = new ExchangeSyncContent<EasCalendarEvent>();
                // Lock order is the handler monitor first, then m_syncMap, as in
                // doGetLocalChanges. Keep that order to avoid deadlock.
                synchronized (m_syncMap) {
                    addPendingChanges(pendingChanges, folder);
                }
                if (pendingChanges.hasChanges()) {
                    folders.add(folder);
                }
            }
            
        } else {
            folders = syncableFolders;
        }
        // An empty folder list is still passed to the scheduler, for example when no folder has
        // pending changes.
        getAccount().getEasEventHandler().scheduleSync(folders, syncReason, hasChanges);
    }
    
    /**
     * Utility to resolve a mapped item's sync ID
     * 
     * @param itemId	native item ID
     * @return			sync ID or null
     */
    private Integer resolveMappedId(ItemKey itemId)
    {

        // Returns null when the native id has no sync mapping. Callers treat null as an unmapped
        // item.
        int[] mappedSyncId = new int[1];

        if(Result.Z7_SUCCEEDED(m_syncMap.getSyncIdFromNativeId(itemId, mappedSyncId))) {
            return Integer.valueOf(mappedSyncId[0]);
        }
        else {
            return null;
        }
    }

    /**
     * Utility to map a newly received item and assign it a sync
     * ID.
     * 
     * @param folderId		parent folder ID
     * @param itemId		item ID
     * @param changeKey		item change key (if any)
     * @param outItemId		receives sync ID for new item on success
     */
    private Result mapNewItem(SyncItem folderId, ItemKey itemId,
            ChangeKeySerializer changeKey, ItemKey newItemId, int[] outItemId)
    {

        Result result = Result.Z7_OK;

        // Generate a new sync ID for the item
        m_syncMap.getNextSyncId(outItemId);

        Integer syncItemId = outItemId[0];

        // Did one get generated?
        if(syncItemId == null) {
            if(Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, LOGGER_TAG, "Failed to generate sync Id for new item");
            }
            result = Result.Z7_E_FAIL;
        }
        else {
            // Notify sync manager folder item was added
            if (newItemId == null) {
                // When there is no new id, the original id is mapped, and its data type is
                // recorded.
                newItemId = itemId;
            }
            int[] syncFolderId = new int[1];

            // When the folder has no sync mapping, the item is not added, and Z7_E_UTILITY_ERROR
            // is returned.
            if(Result.Z7_FAILED(m_syncMap.getSyncFolderIdFromNativeFolderId(folderId,syncFolderId))) {
                result = Result.Z7_E_UTILITY_ERROR;
            }
            else {
                synchronized (m_syncMap) {
                    result = m_syncMap.itemAdded(syncFolderId[0], syncItemId, newItemId, changeKey,newItemId.getDataType());
                    if(Result.Z7_FAILED(result)) {
                        if(Z7Logger.isLoggable(Level.SEVERE)) {
                            Z7Logger.log(Level.SEVERE, LOGGER_TAG, "Failed to map new item (localId:'" + itemId.toNativeId() + "')");
                        }
                        return result;
                    }
                }
                result = Result.Z7_OK;
            }
        }
        return result;
    }

    /**
     * Notification that a data item has had it's content or status
     * modified.
     * 
     * @param folderId		id of the folder containin the item
     * @param itemId		id of the item in question
     * @param changeKey		change key of the item in question 
     * @param itemData		if notification is an item add or update, this will contain item data;
     * 						null otherwise.
     * @return				Z7_OK, if successful; error code otherwise
     */	@Override
     public Result itemChanged(SyncItem folderId, ItemKey itemId,
     ChangeKeySerializer changeKey, ItemKey newItemId, SyncItemData itemData, int flags) {
         Z7Appointment z7appt = new Z7Appointment(itemData);
         MeetingResponse mapItem = findMeetingRequest(z7appt);
         // Only meetings still waiting for a server response take the meeting-response path. Every
         // other change, including meetings whose response was already sent, goes to the normal
         // change path.
         if (mapItem != null && 
                 (mapItem.getStatus() == MeetingResponse.MeetingRequestStatus.SERVER_RESPONSE_PENDING)) {
             return handleMeetingRequest(folderId, itemId, changeKey, newItemId, mapItem, z7appt.getMeetingStatus());
         }
         else {
             return handleItemChange(itemId, folderId, changeKey, newItemId, itemData, flags);
         }
     }

     /**
      * Updates appropriate mapping objects with the provided item details, creating the mapping if needed,
      * 
      * @param itemId identifier for the item that changed
      * @param folderId identifier for the item's parent folder
      * @param changeKey change key for the item that changed
      * @param itemData item data for the item that changed
      * @param flags flags to pass on to parent implementation
      * @return result
      */
     private Result handleItemChange(ItemKey itemId, SyncItem folderId,
             ChangeKeySerializer changeKey
             , ItemKey newItemId, SyncItemData itemData, int flags) {
         // The base change handling runs while holding m_syncMap, the same lock used by the
         // pending-change scan.
         synchronized (m_syncMap) {
             return super.itemChanged(folderId, itemId, changeKey, newItemId, itemData, flags);
         }
     }

     /**
      * 
      * @param z7appt appointment object to look for
      * @return found MeetingResponse or null
      */
     private MeetingResponse findMeetingRequest(Z7Appointment z7appt) {
         MeetingResponse mapItem = null;
         // The uid bytes are turned into the lookup key with the platform default charset.
         // Appointments with no global meeting id never match a request.
         byte[] uid = z7appt.getGlobalMeetingId();
         if (uid != null) {
             mapItem = mMeetingRequestDAO.findById(new String(uid));
         }
         return mapItem;
     }

     /**
      * Sends the user's response to a pending meeting request to the server
      * @param mapItem
      */

     private Result handleMeetingRequest(SyncItem folderId, ItemKey itemId
             , ChangeKeySerializer changeKey
             , ItemKey newItemId, MeetingResponse mapItem, Integer meetingRequestStatus) {
         Result result = Result.Z7_OK;
         //If item was not found, map it
         Integer itemMapId = resolveMappedId(itemId);
         // An unmapped item is given a sync id first, so itemMapId is set before the key mapping
         // below uses it.
         if (itemMapId == null) {
             int[] tempMapId = new int[1];
             result = mapNewItem(folderId, itemId, changeKey, newItemId, tempMapId);
             if (Result.Z7_FAILED(result)) {
                 return result;
             }
             itemMapId = tempMapId[0];
         }

         if (mapItem.getStatus() == MeetingResponse.MeetingRequestStatus.SERVER_RESPONSE_PENDING) {
             Log.i(LOGGER_TAG, 
                     "Sending meeting response status: " + meetingRequestStatus 
                     + " to Exchange for collectionId: " + mapItem.getCollectionId() 
                     + " requestId: " + mapItem.getRequestId() 
                     + " uid: " + mapItem.getUid());
             // The status is set and stored before the response task is submitted. itemChanged
             // routes only SERVER_RESPONSE_PENDING items here, so later edits of the same meeting
             // go through the normal change path and the response is not sent again.
             mapItem.setStatus(MeetingResponse.MeetingRequestStatus.RESPONSE_SENT);
             mMeetingRequestDAO.update(mapItem);

             EasMeetingResponse response = new EasMeetingResponse();
             response.setCollectionId(mapItem.getCollectionId());
             response.setRequestId(mapItem.getRequestId());

             EasMeetingResponse.UserResponse userResponse = EasMeetingResponse.UserResponse.TENTATIVE;
             // meetingRequestStatus is unboxed by the switch, so it must not be null. The mapping
             // is 3 to accepted, 4 to declined, 5 to tentative, and any other value stays
             // tentative.
             switch (meetingRequestStatus) {
             case 3:
                 userResponse = EasMeetingResponse.UserResponse.ACCEPTED;
                 break;
             case 4:
                 userResponse = EasMeetingResponse.UserResponse.DECLINED;
                 break;
             case 5:
                 userResponse = EasMeetingResponse.UserResponse.TENTATIVE;
                 break;
             default:
                 break;
             }

             // For a response that is not declined, a local key is mapped only when the uid has
             // none yet (lookup returns 0). The server key is built from the request id, for
             // example request 12 gives "T12".
             if (userResponse != EasMeetingResponse.UserResponse.DECLINED) {
                 //Map key here so it can be matched back when sending items up
                 int id = mKeyMapper.getLocalKeyByGuid(mapItem.getUid());
                 if (id == 0) {
                     mKeyMapper.mapKeys("T"+mapItem.getRequestId(), itemMapId, mapItem.getUid());
                 }
             }

            response.setUserResponse(userResponse);

            IActiveSyncService service = getAccount().getActiveSyncService();
            IEasMeetingResponseHandler handler = getAccount().getResponseHandlerFactory().createMeetingResponseHandler();
            EASTask task = new EasMeetingResponseTask(service, handler, mapItem.getUid(), response);
            new Z7SimpleEasTask(getAccount(), task).submit();
        } else {
            Log.i(LOGGER_TAG, "Skipping change for item waiting for response to meeting response " +
                    "collectionId: "+mapItem.getCollectionId() + " requestId: "+mapItem.getRequestId() + 
                    " uid: "+mapItem.getUid());
        }
        return result;
    }

    /**
     * Notification that a data item has been deleted.
     * 
     * @param folderId		id of the folder containin the item
     * @param localId		id of the item that has been deleted
     * @return				Z7_OK, if successful; error code otherwise
     */
    @Override
    public Result itemDeleted(SyncItem folderId, ItemKey localId) {

        //Get item's map id
        Integer itemMapId = resolveMappedId(localId);

        //Item is mapped/existing
        if (itemMapId != null) {

            IZ7AppointmentDao appointmentDao = getAccount().getAppointmentDao();
            Z7Appointment z7appt = appointmentDao.findDeletedItem(getAccount(), localId.toNativeId());

            // Returning here leaves the item mapped, because super.itemDeleted is not reached.
            if (z7appt == null) {
                return Result.Z7_E_NOT_FOUND;
            }
            
            //Find out if I'm the organizer and send the update if I am
            if (z7appt.getOrganizer() != null && getAccount().m_email.equals(z7appt.getOrganizer().getEmailAddress())) {
                String uid = mKeyMapper.getGuidKey(itemMapId);
                if (uid != null) {
                    z7appt.setGlobalMeetingId((uid).getBytes());
                }
                List<Z7MeetingParticipant> participants = new LinkedList<Z7MeetingParticipant>();
                for (int i=0; i < z7appt.getNumberOfAttendees(); i++) {
                    participants.add(z7appt.getAttendee(i));
                }
                MeetingRequestHelper.sendMeetingUpdate(z7appt, participants,
                        2, getAccount());
            }

            // Remove the item from the mapping database now.  
            synchronized (m_syncMap) {
                super.itemDeleted(folderId, localId);
            }
        }
        else {
            // If we get a delete for a non-mapped item, ignore it.
            if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, LOGGER_TAG,
                    "Ignore DELETE for unmapped item (local_id:'" + localId.toNativeId() + "')");
        }

        return Result.Z7_OK;
    }

    @Override
    public synchronized SyncItemResult processReceivedItemChangeForExistingItem(Object clientHint, SyncItem2 item, 
            Z7SyncMapItem mapItem) {

        // The counters are swapped relative to the map item, and the local count is raised by one.
        // For example, map local 4 and remote 7 give the item remote 4 and local 8. The short cast
        // wraps 32767 + 1 to -32768.
        item.setRemoteChangeCount(mapItem.getLocalChangeCount());
        item.setLocalChangeCount((short) (mapItem.getRemoteChangeCount() + 1));
        item.setParentFolderId(mapItem.getParentFolderId());

        return super.processReceivedItemChangeForExistingItem(clientHint, item, mapItem);
    }

    public Result addPendingChanges(final ExchangeSyncContent<EasCalendarEvent> syncContent, Folder folder) {
        Z7SyncMap syncMap = getSyncMap();
        Z7SyncTxLog txLog = getTxLog();

        Result result = Result.Z7_OK;
        boolean canSendAll = true;
        int[] itemIdIndex = new int[1];
        itemIdIndex[0] = 0;

        // The map is replaced, not cleared, on every call, so clearPendingChange and
        // clearPendingChanges only reach items queued by the most recent call. When executeSync
        // probes several folders in turn, only the last folder's items remain.
        mSentItemsMap = new HashMap<String, SyncItem2>();

        // Update types: 1 = add, 2 = change, 3 = delete
        int itemUpdateType = -1;
        // Iterates over an array snapshot of the log, so removeChange calls inside the loop do not
        // disturb the iteration.
        for (FeedEntry itemIdMap: txLog.getAllChanges((short) 0).toArray(new FeedEntry[0])) {
            SyncItem2 tmpItem = (SyncItem2)itemIdMap.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
            if (tmpItem != null) {
                if ((itemUpdateType = tmpItem.getUpdateType() ) == 1 || itemUpdateType == 2) {
                    Z7SyncMapItem mapItem = syncMap.getItem(tmpItem.getId());
                    // A change whose map entry is gone or marked deleted is dropped from the log
                    // and its pending change removed, so it is never sent.
                    if (mapItem == null || mapItem.isDeleted()) {
                        LoggerRegistry.getDefaultLogger().i(LOGGER_TAG, "Item that was reported as changed / new has already been deleted. Ignoring.");
                        txLog.removeChange((short) 0, tmpItem, itemIdIndex[0]);
                        syncMap.removePendingChange(tmpItem.getId(), tmpItem.getLocalChangeCount(), tmpItem.getRemoteChangeCount());
                        continue;
                    }
                }

                // Retrieve item data from disk if it's missing or incomplete
                SyncItemData itemData = tmpItem.getItemData();

                // Adds are fetched when data is missing or incomplete, changes only when data is
                // missing. Deletes never fetch data.
                if ( (itemUpdateType == 1 && (itemData == null || !itemData.isCompleteObject())) || 
                        (itemUpdateType == 2 && itemData == null)) {
                    ItemKey[] clientItemIdArray = new ItemKey[1];
                    // Without a native id the data cannot be fetched, so the change is dropped
                    // from the log and the map's pending change is removed.
                    if(Result.Z7_FAILED(syncMap.getNativeIdFromSyncId(tmpItem.getId(), clientItemIdArray))) {
                        LoggerRegistry.getDefaultLogger().e(LOGGER_TAG, "Missing local id map for item add, removing from change log");
                        txLog.removeChange((short) 0, tmpItem, itemIdIndex[0]);
                        syncMap.removePendingChange(tmpItem.getId(), tmpItem.getLocalChangeCount(), tmpItem.getRemoteChangeCount());
                        result = Result.Z7_OK;
                        continue;
                    }

                    // We have the client identifier.  Now we have to find the
                    // folder identifier and then find this record.
                    ItemKey clientItemId = clientItemIdArray[0];

                    // For folders, we need to do a getFolder() call.
                    if(clientItemId.getDataType() == 1) {

                        // Retrieve this record from disk
                        Z7Folder[] retrievedFolderData = new Z7Folder[1];
                        result = getDataStore().getFolder((SyncItem)clientItemId, retrievedFolderData);
                        if(Result.Z7_SUCCEEDED(result)) {
                            itemData = retrievedFolderData[0];
                        }
                    }
                    else {
                        // For all other objects, we use the getItem call.  We'll
                        // need the parent folder's id.
                        SyncItem[] clientParentFolderIdArray = new SyncItem[1];
                        SyncItemData[]              retrievedItemData = new SyncItemData[1];

                        result = syncMap.getNativeFolderIdFromSyncFolderId(tmpItem.getParentFolderId(),clientParentFolderIdArray);
                        if(!Result.Z7_FAILED(result)) {

                            // Retrieve this record from disk
                            result = getDataStore().getItem(clientParentFolderIdArray[0], clientItemId, retrievedItemData);
                            if(Result.Z7_SUCCEEDED(result)) {
                                itemData = retrievedItemData[0];
                            }
                        }
                    }

                    // The record could not be retrieved from disk
                    if(Result.Z7_FAILED(result) || (itemData == null)) {
                        // Only NOT_FOUND, or OK with no data, drops the change. Any other failure
                        // returns at once and leaves this and all later changes in the log for a
                        // later attempt.
                        if (result.equals(Result.Z7_E_NOT_FOUND) || result.equals(Result.Z7_OK)) {
                            if (!result.equals(Result.Z7_OK)) {
                                LoggerRegistry.getDefaultLogger().d(LOGGER_TAG, "Item that was reported as changed / new was no longer present. Ignoring.");
                            } else {
                                LoggerRegistry.getDefaultLogger().e(LOGGER_TAG, "Missing data for item add, removing from change log");
                            }

                            txLog.removeChange((short) 0, tmpItem, itemIdIndex[0]);
                            syncMap.removePendingChange(tmpItem.getId(), tmpItem.getLocalChangeCount(), tmpItem.getRemoteChangeCount());
                        } else {
                            LoggerRegistry.getDefaultLogger().w(LOGGER_TAG, "Failed to retrieve item data: " + result);
                            return result;
                        }
                        result = Result.Z7_OK;
                        continue;
                    }

                    // Work on a copy of the item carrying the retrieved data
                    tmpItem = new SyncItem2((FeedEntry)tmpItem.clone());
                    tmpItem.setItemData(itemData);
                }

                // An item is queued only when the key mapper's server key for its parent folder
                // id equals this folder's server id. With a null folder nothing is queued, but the
                // stale-entry cleanup above still runs.
                if (folder != null && folder.getServerId().equals(mKeyMapper.getServerKey(Integer.valueOf(tmpItem.getParentFolderId())))) {
                    addToSendList(syncContent, tmpItem, itemUpdateType);

                    // Runs once for every item handed to addToSendList, including one that
                    // addToSendList then drops as an unmapped change or delete.
                    decreaseCurChangeBatchSizeEst(1);
                }
            } else {
                // A null item ends the scan. If the log still reports changes at that point, the
                // error is logged.
                if (txLog.hasChanges((short) 0, 1)) {
                    LoggerRegistry.getDefaultLogger().e(LOGGER_TAG, "ERROR: getFirstChange returned null for the first item in a SYNC_STATE_PENDING yet we had items in a pending state.  This is a critical issue and needs immediate attention");
                }
                break;
            }
        }

        boolean hasChanges = txLog.hasChanges((short) 0, 1);
        LoggerRegistry.getDefaultLogger().d(LOGGER_TAG, "addPendingChanges,  canSendAll=" + canSendAll + " txLog.hasChanges=" + hasChanges);
        return result;
    }

    /**
     * Adds pending change to the sent items set
     * @param syncContent
     * @param item
     * @param updateType
     */
    private void addToSendList(ExchangeSyncContent<EasCalendarEvent> syncContent, SyncItem2 item, int updateType) {
        //Get server id that the item maps to, if it exists
        final String serverId = mKeyMapper.getServerKey(Integer.valueOf(item.getId()));
        // Changes and deletes are keyed by server id. New items have no server id yet, so they are
        // keyed by their local item id as a string, and clearPendingChange must be called with
        // that string for them.
        String key = serverId;
        if (LoggerRegistry.getDefaultLogger().isLoggable(LogLevel.D)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Adding item (itemId:").append(item.getId()).append(", serverId:").append(serverId).append(", updateType:").append(updateType);
            sb.append(") to pending log");
            LoggerRegistry.getDefaultLogger().d(LOGGER_TAG, sb.toString());
        }

        // A change or delete with no server mapping cannot be sent. It is completed and dropped
        // from the log instead, and it is not added to mSentItemsMap.
        if (serverId == null && updateType != 1) {
            if(Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "SDSyncContentHandlerImpl",
                        "Local change/delete for unmapped item (localId:" + item.getId() + ") -> removing from log");
            }
            //If change is not new and is not mapped, remove from pending changes
            removePendingChange(serverId, item);
        } else {
            // A delete sends only the server id, with no event body.
            if (updateType == 3) {
                syncContent.addDeleted(new EasCalendarEvent(serverId));
            } else {

                EasCalendarEvent calEvent = new EasCalendarEvent();
                // The event is built from the item data, with the account email passed to the
                // assembler.
                Z7AppointmentAssembler.buildEasEvent(new Z7Appointment(item.getItemData()), calEvent, getAccount().m_email);

                if (updateType == 1) {
                    key = String.valueOf(item.getId());
                    calEvent.setClientId(String.valueOf(item.getId()));
                    syncContent.addNewItem(calEvent);
                    //Map the keys for the new item here
                    mKeyMapper.mapKeys(serverId, item.getId(), calEvent.getUid());
                } else if (updateType == 2) {
                    calEvent.setServerId(serverId);
                    syncContent.addUpdate(calEvent);
                    //Update the key mapping of the changed item
                    mKeyMapper.updateByLocalKey(serverId, item.getId(), calEvent.getUid());
                }
            }
            mSentItemsMap.put(key, item);
        }
    }

    /**
     * Clears the pending change get matching server key
     * @param serverKey
     */
    public void clearPendingChange(String serverKey) {
        // serverKey is whatever key addToSendList stored under: the server id, or the local id
        // string for new items.
        removePendingChange(serverKey, mSentItemsMap.get(serverKey));
    }

    /**
     * Removes the provided item from pending items
     * @param serverId
     * @param item
     */
    private void removePendingChange(String serverId, SyncItem2 item) {
        // A null item is a no-op, so clearing a key that was never queued does nothing.
        if (item != null) {
            if (LoggerRegistry.getDefaultLogger().isLoggable(LogLevel.D)) {
                StringBuilder sb = new StringBuilder();
                sb.append("Removing item (itemId:").append(item.getId()).append(", serverId:").append(serverId).append(", updateType:").append(item.getUpdateType());
                sb.append(") from pending log");
                LoggerRegistry.getDefaultLogger().d(LOGGER_TAG, sb.toString());
            }
            m_syncMap.pendingChangeComplete(item.getId(), item.getLocalChangeCount(), item.getRemoteChangeCount());
            getTxLog().removeChange((short) 0, item, 0);

            // The key mapping is removed only for deletes, and only when a server id is known.
            // Completed adds and changes keep their mapping.
            if (item.getUpdateType() == 3 && serverId != null) {
                mKeyMapper.remove(serverId);
            }
        }
    }

    /**
     * Clears all pending changes that were added to the sent set
     */
    @Override
    public void clearPendingChanges() {
        clearPendingChanges(null);
    }

    /**
     * Clears all pending changes that were added to the sent set
     * @param ignoreIds items that will not have their pending changes cleared
     */
    public void clearPendingChanges(Set<String> ignoreIds) {
        Set<String> removable;
        // A null ignore set clears every queued item. Otherwise the ignored keys are taken out of
        // a copy, so mSentItemsMap is not changed.
        if (ignoreIds == null) {
            removable = mSentItemsMap.keySet();
        } else {
            removable = new HashSet<String>(mSentItemsMap.keySet());
            removable.removeAll(ignoreIds);
        }
        // removePendingChange does not modify mSentItemsMap, so iterating its live key set is
        // allowed here. Entries stay in the map until the next addPendingChanges replaces it.
        for (String key: removable) {
            removePendingChange(key, mSentItemsMap.get(key));
        }
    }

    @Override
    public ExchangeSyncContent<EasCalendarEvent> doGetLocalChanges(Folder folder) {
        ExchangeSyncContent<EasCalendarEvent> pendingChanges = new ExchangeSyncContent<EasCalendarEvent>();
        // Same locking as the probe in executeSync: the pending-change scan runs while holding
        // m_syncMap.
        synchronized (m_syncMap) {
            addPendingChanges(pendingChanges, folder);
        }
        return pendingChanges;
    }

    @Override
    public SyncProperties getSyncProperties() {
        // Sync properties, keys and responses are all delegated to the calendar sync manager
        // created for this handler.
        return mCalSyncManager.getSyncProperties();
    }

    @Override
    public String getSyncKey(Folder folder) {
        return mCalSyncManager.getSyncKey(folder);
    }

    @Override
    public void handleSyncResponse(Folder folder, EasSyncResponse response) {
        mCalSyncManager.handleSyncResponse(folder, response);
    }
}
