/*
 * Handles calendar folder sync for an EAS account. It gathers pending local calendar changes from
 * the delivery transaction log into SyncChanges batches. A local update whose meeting id matches a
 * stored meeting response that is still pending is sent to the server as a meeting-response task
 * instead. sendChanges and pruneFolderItems both go through deleteFolderItems, which picks the
 * syncable calendar folders and schedules a list sync for them. fetchChanges and deleteFolderItems
 * call addPendingChanges under the syncMap lock; it prunes stale log entries and refills
 * pendingItems through addToPendingLog. removePendingItem, flushLog and clearPendingExcept then
 * use pendingItems to confirm changes and drop them from the log.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.eas.task.EasSimpleTask;
import android.util.Log;

import com.pelvitec.Z7.service.account.MeetingRequestHelper;
import com.pelvitec.Z7.service.account.SyncDataStore;
import com.pelvitec.Z7.service.eas.contact.MeetingResponse;
import com.pelvitec.Z7.service.eas.contact.MeetingResponseState;
import com.pelvitec.Z7.service.eas.convert.AppointmentConverter;
import com.pelvitec.Z7.service.eas.keymap.KeyMapper;
import com.pelvitec.Z7.service.eas.dao.AccountStore;
import com.pelvitec.Z7.service.eas.task.CalendarSyncManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.activesync.logging.LogLevel;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.MeetingResponseDetails;
import com.pelvitec.eas.model.MeetingUserResponse;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.calendar.CalendarEvent;
import com.pelvitec.calendar.sync.SyncProperties;
import com.pelvitec.g.session.ExchangeSession;
import com.pelvitec.g.session.callback.MeetingCallback;
import com.pelvitec.g.task.ItemType;
import com.pelvitec.g.task.MeetingResponseTask;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.sync.CalendarItem;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.SyncItemResult;
import com.pelvitec.sync.SyncMap;
import com.pelvitec.sync.SyncMarker;
import com.pelvitec.sync.SyncServiceInfo;
import com.pelvitec.sync.TextItem;
import com.pelvitec.sync.TransactionLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Sync content handler for EAS calendar folders.
 * Tracks pending local changes for the calendar folders and sends
 * stored meeting responses to the server.
 */

public class EasCalendarSyncContentHandler extends EasContentHandler 
{
    
    /**
     * Mapping Manger to map Local ID's to Server ID's
     */
    private KeyMapper idMapper;
    
    /**
     * Storage Manager For Responses to MR invites 
     */
    private AccountStore meetingResponses; 

    /**
     * Items in the pending log, keyed by server id.
     */
    private Map pendingItems = new HashMap(); 
    
    /**
     * Created with the account and this handler; getStore, getFolderServerId and applyChange
     * delegate to it.
     */
    private final CalendarSyncManager converter;
    
    public EasCalendarSyncContentHandler(final EasAccount service, final ClientContext context, 
            final short pass, final SyncMarker syncMarker,
            final SyncDataStore sdapter,
            final SyncServiceInfo serviceInfo,
            final TransactionLog changeLog, final boolean persistCounters
    ) {
        // The base constructor must run first, because the fields below read the account's
        // preferences through the same service object.
        super(service, context, pass, syncMarker, sdapter, serviceInfo, changeLog, persistCounters);
        
        // idMapper is the account's item cache and holds the local-key, server-key and uid
        // mappings. meetingResponses is the meeting request store that parseMeetingResponse reads
        // and sendMeetingResponse updates.
        converter = new CalendarSyncManager(service, this);
        idMapper = service.getAccountPreferences().getItemCache();
        meetingResponses = service.getAccountPreferences().getMeetingRequestStore();
    }
    
    /**
     * canSendAll is ignored here: deleteFolderItems is always called with reason 0 and canSendAll
     * true, so only folders that have pending changes are scheduled. The method returns false
     * whether or not anything was scheduled.
     */
    @Override
    public synchronized boolean sendChanges(final boolean canSendAll)
    {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "SDSyncContentHandlerImpl", "sendPendingChanges");
        }
        deleteFolderItems(0, true);
        return false;
    }
    
    /**
     * Calls deleteFolderItems with canSendAll false, so every syncable calendar folder is
     * scheduled with the given reason. It returns OK even when scheduling is skipped because of
     * the account state.
     */
    @Override
    public synchronized Result pruneFolderItems(final int reason) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "SDSyncContentHandlerImpl", "checkForUpdates, reason=" + reason);
        }
        deleteFolderItems(reason, false);
        return Result.OK;
    }
    
    /**
     * Passes the syncable calendar folders to the sync service. When canSendAll
     * is set, only folders that have pending changes are passed.
     */
    private void deleteFolderItems(final int reason, final boolean canSendAll) {
        
        final EasAccount service = getAccount();

        // Nothing is scheduled when the account status is 4, or when service 257 is pending or not
        // activated. The callers still return their usual values in that case.
        if (service.status == 4 || service.isPending((short) 257) || !service.isActivated((short) 257)) {
            
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "SDSyncContentHandlerImpl", "Not sending data, relogin pending or service is paused/not enabled");
            }
            
            return;
        }

        // Only folders of type Calendar are fetched, and those not marked syncable are dropped
        // before any change check.
        List<Folder> syncableFolders = service.getAccountPreferences().getFolderStore().findFoldersByType(ItemType.Calendar);
        List<Folder> foldersToSync = new LinkedList<Folder>();
        for (final Folder candidate : syncableFolders) {
            if (candidate.isSyncable()) {
                foldersToSync.add(candidate);
            }
        }
        
        // Each folder is probed with a throwaway SyncChanges, and only hasChanges is read from it.
        // The probe has side effects: addPendingChanges replaces pendingItems, may remove stale
        // log entries, and updates idMapper through addToPendingLog.
        if (canSendAll) {
            final List<Folder> foldersWithChanges = new LinkedList<Folder>();
            
            for (final Folder folder : foldersToSync) {
                
                final SyncChanges changes = new SyncChanges();
                
                // Taken on syncMap, the same lock that handleChangeSynced, deleteItem and
                // fetchChanges use, so this scan does not interleave with those map updates.
                synchronized (syncMap) {
                    addPendingChanges(changes, folder);
                }

                if (changes.hasChanges()) {
                    foldersWithChanges.add(folder);
                }
            }

            // only send the folders for which changes were found
            foldersToSync = foldersWithChanges;
        }
        
        // canSendAll is passed through as the scheduling flag, so the sync handler can tell a send
        // of pending changes from a plain update check.
        service.getSyncHandler().scheduleListSyncWithFlag(foldersToSync, reason, canSendAll);
    }
    
    /**
     * Returns the sync id mapped to the given item key, or null if there is no mapping.
     */
    private Integer getSyncId(final ItemKey key) {
        // A one-element array serves as the out parameter. Its value is boxed and returned only
        // when getItemId reports success; any other result gives null.
        int[] mappedId = new int[1];
        if (Result.isSuccess(syncMap.getItemId(key, mappedId))) {
            return mappedId[0];
        } else {
            return null;
        }
    }

    /**
     * Map a new wbxml item, obtaining a new sync id and storing the new mapping.
     *
     * @return The result code
     */
    private Result mapNewItem( final SyncItem contentItem, final ItemKey foundKey,
                final ChangeKeySerializer keyChangePrefix, final ItemKey parentKey,
                int[] newSyncId) {
        Result result;
        // The map's current revision is written into newSyncId[0] and used as the new sync id. The
        // caller reads that same slot afterwards.
        syncMap.getCurrentRevision(newSyncId);
        Integer myNewSyncId = newSyncId[0];
        if (myNewSyncId == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "EasCalendarSyncContentHandler", "Failed to generate sync Id for new item");
            }
            result = Result.ERROR;
        } else {
            // The mapping is stored under parentKey when one is given, otherwise under foundKey.
            // For example, a key with parent P is recorded as P with P's type.
            ItemKey originalKey = (parentKey != null) ? parentKey : foundKey;

            int[] localId = new int[1];
            // The local id comes from looking up contentItem itself. If that lookup is an error,
            // nothing is added and ALREADY_MAPPED is returned.
            if (!Result.isError(syncMap.getItemId(contentItem, localId))) {
                // store the mapping under the parent key when there is one
                synchronized (syncMap) {
                    // Links the local id to the new sync id. For example, local id 7 with revision
                    // 42 maps 7 to 42 under originalKey with keyChangePrefix.
                    result = syncMap.addItem(localId[0], myNewSyncId.intValue(), originalKey, keyChangePrefix, originalKey.getType());
                    if (Result.isError(result)) {
                        if (Z7Logger.isLoggable(Level.SEVERE)) {
                            Z7Logger.log(Level.SEVERE, "EasCalendarSyncContentHandler",
                                         "Failed to map new item (localId:'" + foundKey.getKey() + "')");
                        }
                        return result;
                    }
                }
                
                // Reached only after addItem succeeded; an error from addItem has already returned
                // above.
                result = Result.OK;
            } else {
                result = Result.ALREADY_MAPPED;
            }
        }
        
        return result;
    }

    @Override
    public Result updateItemLocal(final SyncItem contentItem, final ItemKey foundKey,
                final ChangeKeySerializer keyChangePrefix, final ItemKey parentKey,
                final SyncItemData wbxmlItem, final int foundLocalId) {
        // The wbxml data is wrapped as a CalendarItem only so its meeting id and response status
        // can be read.
        CalendarItem item = new CalendarItem(wbxmlItem);
        MeetingResponse response = parseMeetingResponse(item);
        // Without a stored response, or with one in any other state, the update goes to the base
        // class under the map lock. On the meeting-response path below, the base update is not
        // applied at all.
        if (response == null || response.getState() != MeetingResponseState.SERVER_RESPONSE_PENDING) {
            return handleChangeSynced(foundKey, contentItem, keyChangePrefix,
                    parentKey, wbxmlItem, foundLocalId);
        }
        // Only a response still in SERVER_RESPONSE_PENDING reaches here, and the item's response
        // status is passed as the status.
        return sendMeetingResponse(contentItem, foundKey
                , keyChangePrefix, parentKey , response, item.getResponseStatus() );
    }

    /**
     * Method to handle a modified object
     */
    private Result handleChangeSynced(final ItemKey foundKey, final SyncItem contentItem,
            final ChangeKeySerializer keyChangePrefix, final ItemKey parentKey,
            final SyncItemData wbxmlItem, final int foundLocalId) {
        // Runs the base update under the syncMap lock, so the map is not changed while
        // addPendingChanges scans it.
        synchronized (syncMap) {
            return super.updateItemLocal(contentItem, foundKey, keyChangePrefix, parentKey,
           wbxmlItem, foundLocalId);
        }
    }

    /**
     * Takes an EAS Calendar item and checks the body to see if the
     * body was a stored MeetingRequest. If it is it returns the meeting request else
     * it returns null
     * @param item Input EAS Calendar Item
     * @return Meeting Request if found
     */
    private MeetingResponse parseMeetingResponse(CalendarItem item) {
        // The meeting id bytes are turned into a String with the platform default charset, and
        // that String is the key into the response store. A missing meeting id gives null without
        // touching the store.
        byte[] body = item.getMeetingId();
        MeetingResponse ret = null;
        if (body != null) {
            ret = meetingResponses.load( new String( body ));
        }
        return ret;
    }
    
    /**
     * Mark the stored response as sent and Send a Meeting Response with the given status
     * @param contentItem The Current SyncItem Representation
     * @param foundKey The the Sync Key corresponding to the representation
     * @param parentKey The Mapped PK
     * @param response The Meeting Response
     * @param status The Status
     * @return Success of the Operation
     */
    
    private Result sendMeetingResponse( final SyncItem contentItem, final ItemKey foundKey,
            final ChangeKeySerializer keyChangePrefix, final ItemKey parentKey, MeetingResponse response, Integer status ) {
        Result ret = Result.OK;
        
        // An item with no mapping is mapped first. Its generated id then stands in as the local id
        // for the key mapping below.
        Integer localId = getSyncId( foundKey );
        if ( localId == null ) 
        {
            int[] newLocalId = new int[1];
            
            ret = mapNewItem( contentItem, foundKey,
                    keyChangePrefix, parentKey, newLocalId);
            
            // Any result that Result.isError reports stops here, before the stored response state
            // or the server is touched.
            if ( Result.isError( ret)) return ret;
            
            localId = newLocalId[0];
        }
        
        if ( response.getState() == MeetingResponseState.SERVER_RESPONSE_PENDING )
        {
            Log.i("EasCalendarSyncContentHandler", "Sending meeting response status: " + status +" to Exchange for collectionId: " + response.getCollectionId() +
                " requestId: " + response.getRequestId() + " uid: " + response.getUid());
            
            // The response is marked as sent and saved before the task is built. A later update
            // carrying the same meeting id then fails the pending check in updateItemLocal and
            // takes the normal update path.
            response.setState(MeetingResponseState.RESPONSE_SENT);
            meetingResponses.update(response);

            MeetingResponseDetails details = new MeetingResponseDetails();
            details.setInstanceId(response.getCollectionId());
            details.setRequestId(response.getRequestId());
            // The status is mapped as 3 to ACCEPTED, 4 to DECLINED and 5 to TENTATIVE; any other
            // value keeps the TENTATIVE default. For example, status 3 gives ACCEPTED and stores
            // the key mapping below.
            MeetingUserResponse userResponse = MeetingUserResponse.TENTATIVE;
            switch (status) {
            case 3:
                userResponse = MeetingUserResponse.ACCEPTED;
                break;
            case 4:
                userResponse = MeetingUserResponse.DECLINED;
                break;
            case 5:
                userResponse = MeetingUserResponse.TENTATIVE;
                break;
            }
            // associate the local key and the server key for all non declined requests
            if (userResponse != MeetingUserResponse.DECLINED) {
                // A value of 0 means no local key is known for the uid yet, so an existing mapping
                // is never overwritten.
                long currentKey = idMapper.getLocalKeyForGuid(response.getUid());
                // only store a mapping if none exists yet
                if (currentKey == 0) {
                    // The mapping key is T followed by the request id; request id 17 gives T17. It
                    // is stored with the local id and the uid.
                    idMapper.storeKeyMapping("T" + response.getRequestId(), localId, response.getUid());
                }
            }
            details.setUserResponse(userResponse);
            // The task pairs the account controller's session with the ping controller's meeting
            // callback. finishTask runs it, and the method then returns the OK or mapping result
            // from above.
            ExchangeSession session = getAccount().getController();
            MeetingCallback callback = getAccount().getPingController().meetingCallback();
            MeetingResponseTask task = new MeetingResponseTask(session, callback, response.getUid(), details);
            new EasSimpleTask(getAccount(), task).finishTask();
        } else {
            Log.i("EasCalendarSyncContentHandler", "Skipping change for item waiting for response to meeting response collectionId: " +
                    response.getCollectionId() + " requestId: " + response.getRequestId() + " uid: " + response.getUid());
        }
        
        return ret;
    }
    
    @Override
    public Result deleteItem(final SyncItem skip, final ItemKey key)
    {
        // A key with no sync id is only logged, and OK is still returned.
        Integer localId = getSyncId(key);
        if (localId != null)
        {
            // The deleted event is looked up by the key string. If it is not found, NOT_FOUND is
            // returned and the base delete never runs, so the mapping stays in place.
            CalendarItem calendarItem = getAccount().getDeletedEventFinder().findDeletedEvent(getAccount(), key.getKey());
            if (calendarItem == null)
            {
                return Result.NOT_FOUND;
            }
            
            // A meeting request with type 2 goes to every attendee before the delete, but only
            // when the item has an organizer whose email equals the account's email.
            if (calendarItem.getOrganizerInfo() != null && getAccount().email.equals(calendarItem.getOrganizerInfo().getEmail())) 
            {
                // the body holds the guid of the item
                String guid = idMapper.getGuidForLocalKey(localId);
                // When idMapper knows a guid for the sync id, it replaces the meeting id, so the
                // request built below carries that guid.
                if (guid != null) {
                    calendarItem.setMeetingId(guid.getBytes());
                }
                // The attendees are copied into a list in index order, from 0 to getAttendeeCount
                // minus 1.
                List recipients = new LinkedList();
                // copy the calendar attendees
                for (int i = 0; i < calendarItem.getAttendeeCount(); i++) {
                    recipients.add(calendarItem.getAttendee(i));
                }
                // send a meeting request of type 2 to the attendees
                MeetingRequestHelper.createMeetingRequest(calendarItem, recipients, 2, getAccount());
            } 
            
            // The base delete runs under the syncMap lock. This method returns OK once it has run.
            synchronized (syncMap)
            {
                super.deleteItem(skip, key);
            }
            
        } else {
            if ( Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "EasCalendarSyncContentHandler",
                             "Ignore DELETE for unmapped item (local_id:'" + key.getKey() + "')");
            }
        }
        return Result.OK;
    }
    
    @Override
    public synchronized SyncItemResult processExistingItemChange( final Object attachment,
            final SyncItem2 item, final SyncMapItem existingItem) {
        // set new update type
        item.setUpdateType(existingItem.getLocalCounter());
        // The new local change count is the existing remote counter plus one, so a remote counter
        // of 4 gives 5. The short cast wraps 32767 to -32768.
        item.setLocalChangeCount((short)(existingItem.getRemoteCounter() + 1));
        // The parent folder comes from the existing map entry, so the item keeps that folder when
        // the base class processes it.
        item.setParentFolderId(existingItem.getFolderId());
        return super.processExistingItemChange(attachment, item, existingItem);
    }
    
    public Result addPendingChanges(final SyncChanges appData, final Folder folder) {
        
        // Both the map and the log are read through the accessors. reminder stays 0 and is passed
        // to every removeChange call.
        final SyncMap map = getSyncMap();
        final TransactionLog txLog = getDeliveryLog();
        
        Result result = Result.OK;
        int[] reminder = new int[] { 0 };
        // Each call discards the items recorded by the previous call, even those from another
        // folder. After the per-folder loop in deleteFolderItems, only the last folder's items
        // remain.
        pendingItems = new HashMap();
        // The log is copied to an array first, so removeChange calls inside the loop do not
        // disturb the iteration.
        for (FeedEntry feedEntry : (FeedEntry[]) txLog.getLog((short) 0).toArray(new FeedEntry[0])) {
            
            SyncItem2 item = (SyncItem2) feedEntry.getProperty(ContactFields.LOG_ITEM);
            
            // A null item ends the scan. The warning is logged only if the log still reports
            // entries in change state 1.
            if (item == null) {
                if (txLog.hasChangeState((short) 0, 1))
                {   
                    LoggerRegistry.getDefaultLogger().warning("EasCalendarSyncContentHandler", "ERROR: getFirstChange returned null for the first item in a SYNC_STATE_PENDING yet we had items in a pending state.  This is a critical issue and needs immediate attention");
                }
                break;
            }
            
            boolean remove = false;
            
            int updateType = item.getUpdateType();
            
            // For update types 1 and 2, an entry whose map item is missing or deleted is dropped
            // from the log and confirmed with its own counts, so it is not sent.
            if (updateType == 1 || updateType == 2) {
                // check for false change records; e.g if an add/change was immediately marked delete
                final SyncMapItem fork = map.findItem(item.getSyncId());
                if (fork == null || fork.isDeleted()) {
                    remove = true;
                    
                    LoggerRegistry.getDefaultLogger().fine("EasCalendarSyncContentHandler", "Item that was reported as changed / new has already been deleted. Ignoring.");
                    
                    txLog.removeChange((short) 0, item, reminder[0]);
                    map.markConfirmed(item.getSyncId(), item.getLocalChangeCount(), item.getRemoteChangeCount());
                }
            }
            
            if (!remove) {
                SyncItemData itemData = item.getItemData();
                
                // Data has to be loaded for an add with no data or with the flag not set, and for
                // a change with no data. Entries of other types, or those already holding data,
                // keep their data as is.
                if ((updateType == 1 && (itemData == null || !itemData.isFlagSet())) || (updateType == 2 && itemData == null)) {
                     
                    final ItemKey itemKeyHolder[] = new ItemKey[1];

                    // If the sync id has no item key, the entry is dropped and confirmed like a
                    // stale one.
                    if (Result.isError(map.getItemKey(item.getSyncId(), itemKeyHolder))) {
                        remove = true;
                        
                        LoggerRegistry.getDefaultLogger().warning("EasCalendarSyncContentHandler", "Missing local id map for item add, removing from change log");
                        
                        txLog.removeChange((short) 0, item, reminder[0]);
                        map.markConfirmed(item.getSyncId(), item.getLocalChangeCount(), item.getRemoteChangeCount());
                        
                        result = Result.OK;
                    }
                
                    // if we successsfully mapped the item
                    if (!remove) {
                        // lookup item from data store
                        final ItemKey itemKey = itemKeyHolder[0];
                        
                        // Keys of type 1 are read through setFolderProperties. Other keys are read
                        // from the data store using the parent folder's map entry.
                        if (itemKey.getType() == 1) {
                            
                            final TextItem holder[] = new TextItem[1];
                            
                            result = getDataStore().setFolderProperties((SyncItem)itemKey, holder);
                            
                            itemData = holder[0];
                                
                        } else {
                            
                            final SyncItem folderKey[] = new SyncItem[1];
                            final SyncItemData itemDataHolder[] = new SyncItemData[1];
                            
                            result = map.getItemEntry(item.getParentFolderId(), folderKey);
                                    
                            if (!Result.isError(result)) {
                                
                                // lookup item data from folder
                                result = getDataStore().getItemData(folderKey[0], itemKey, itemDataHolder);
                                
                                itemData = itemDataHolder[0];
                            }
                        }
                        
                        // An OK result with null data, or NOT_FOUND, drops the entry and resets
                        // the result to OK. Any other error ends the whole scan and returns that
                        // error, leaving later entries unscanned and appData partly filled.
                        if (Result.isError(result) || itemData == null) {
                            
                            if (result.equals(Result.NOT_FOUND) || result.equals(Result.OK)) {
                                
                                remove = true;
                                
                                if (!result.equals(Result.OK)) {
                                    LoggerRegistry.getDefaultLogger().info("EasCalendarSyncContentHandler", "Item that was reported as changed / new was no longer present. Ignoring.");
                                } else {
                                    LoggerRegistry.getDefaultLogger().warning("EasCalendarSyncContentHandler", "Missing data for item add, removing from change log");
                                }
                                
                                txLog.removeChange((short) 0, item, reminder[0]);
                                map.markConfirmed(item.getSyncId(), item.getLocalChangeCount(), item.getRemoteChangeCount());
                                result = Result.OK;
                            } else {
                                LoggerRegistry.getDefaultLogger().severe("EasCalendarSyncContentHandler", "Failed to retrieve item data: " + result);
                                return result;
                            }                    
                        } else {
                            // The loaded data goes on a new SyncItem2 built from a clone of the
                            // entry, not on the logged item.
                            item = new SyncItem2((FeedEntry)item.clone());
                            item.setItemData(itemData);
                        }
                    }
                }
            }
                        
            if (!remove) {
                // default action - just add to log
                if (folder != null && folder.getServerId().equals(idMapper.getServerKeyForLocalKey(Integer.valueOf(item.getParentFolderId())))) {
                    addToPendingLog( appData, item, updateType);
                    // The resend count is decremented by one for every item added to the batch.
                    decrementResendCount(1);
                }
            }
        }
        // The change-state check here only feeds the log message; the returned result does not
        // depend on it.
        boolean hasPendingChanges = txLog.hasChangeState((short) 0, 1);
        LoggerRegistry.getDefaultLogger().info("EasCalendarSyncContentHandler", "addPendingChanges,  canSendAll=" + true + " txLog.hasChanges=" + hasPendingChanges); 
        return result;
    }
    
    private void addToPendingLog(final SyncChanges appData, final SyncItem2 item, int updateType) {
        
        // Get Server Id for given local id
        String itemServerKey = idMapper.getServerKeyForLocalKey(Integer.valueOf(item.getSyncId()));
        
        // If looger level is right, log
        if ( LoggerRegistry.getDefaultLogger().isLoggable(LogLevel.D) ) {
            StringBuilder s = new StringBuilder();
            s.append("Adding item (itemId:").append(item.getSyncId())
                .append(", serverId:").append(itemServerKey)
                .append(", updateType:").append(updateType).append(") to pending log");
            LoggerRegistry.getDefaultLogger().info("EasCalendarSyncContentHandler", s.toString());
        }

        // A change or delete without a server id is dropped from the log
        if ( itemServerKey == null && updateType != 1 ) {
            if ( Z7Logger.isLoggable( Level.SEVERE ) ) {
                Z7Logger.log(Level.SEVERE, "SDSyncContentHandlerImpl",
                             "Local change/delete for unmapped item (localId:" + item.getSyncId() 
                             + ") -> removing from log");
            }
            // The server key is null here, so the entry is confirmed and removed from the log, and
            // no server-key mapping is deleted.
            removeFromPendingLog(itemServerKey,item);
        } else {
            // We have a mapping
            if (updateType == 3) {
                
                // A delete is sent as an event that carries only the server key.
                CalendarEvent event = new CalendarEvent(itemServerKey);
                
                appData.addDeletedItem( event );
            } else {

                CalendarEvent event = new CalendarEvent();

                // Decode Item into meeting
                CalendarItem syncItem = new CalendarItem(item.getItemData());
                // Adds and changes are decoded in full from the item data, using the account
                // email.
                AppointmentConverter.decodeItem(syncItem, event, getAccount().email);
                 

                if ( updateType == 1 ){

                    // If it's an add make the Server_Id == Local ID
                    String newServerKey = String.valueOf(item.getSyncId());
                    // For a new item the sync id doubles as the message id. Sync id 58 gives
                    // message id 58, and the item is tracked under 58 in pendingItems, so
                    // removePendingItem with 58 finds it later.
                    event.setMessageId(String.valueOf(item.getSyncId()));
                    
                    // Add to the Server
                    appData.addNewItem( event );
                    
                    // update the global id to local id mapping
                    idMapper.storeKeyMapping( itemServerKey, item.getSyncId(), event.getUid() );
                    itemServerKey = newServerKey;
                    
                } else if (updateType == 2 ){
                    
                	// A change is sent under its existing server key, and the local-to-uid mapping
                	// is updated rather than added.
                	event.setServerId(itemServerKey);
                    // Add to the Server
                    appData.addUpdatedItem( event );
                    
                    // update the mapping between local id and the global id
                    idMapper.updateByLocalKey(itemServerKey, item.getSyncId(), event.getUid());
                    
                }
            }
            // Items are keyed by server key, or by the sync id string for adds. A later item with
            // the same key replaces the earlier one.
            pendingItems.put( itemServerKey, item ); 
        }
    }

    public void removePendingItem( String serverId ) {
        // An unknown server id gives a null item, and removeFromPendingLog then does nothing.
        SyncItem2 item = (SyncItem2)pendingItems.get(serverId);
        removeFromPendingLog( serverId, item );
    }
    
    private void removeFromPendingLog( String serverId, SyncItem2 item ) {
        if (item != null ) {
            if ( LoggerRegistry.getDefaultLogger().isLoggable(LogLevel.D) ) {
                StringBuilder s = new StringBuilder();
                s.append("Removing item (itemId:").append(item.getSyncId())
                 .append(", serverId:").append(serverId)
                 .append(", updateType:").append(item.getUpdateType()).append(") from pending log");
                LoggerRegistry.getDefaultLogger().info("EasCalendarSyncContentHandler", s.toString());
            }
            
            // The change is confirmed with the item's counts before it is removed from log 0. The
            // item stays in pendingItems.
            syncMap.confirmChange(item.getSyncId(), item.getLocalChangeCount(), item.getRemoteChangeCount());
            getDeliveryLog().removeChange( (short) 0, item, 0 );
            // Only a delete that has a server id also removes that server key's mapping from
            // idMapper.
            if (item.getUpdateType() == 3 && serverId != null)  {
                idMapper.deleteByServerKey( serverId );
            }
        }
    }

    /** Make sure there are no items pending for this record */
    @Override
    public void flushLog() {
        // Passing null keeps nothing, so every tracked item is confirmed and removed from the log.
        clearPendingExcept(null);
    }
    
    /** 
     * Clean up any pending items except those we've just processed.
     */
    public void clearPendingExcept(Set keepIds) {
        // With null the live key set is walked directly; removeFromPendingLog never changes
        // pendingItems, so this is safe. Otherwise a copy minus keepIds is walked. For example,
        // pending keys 58 and A1 with A1 kept remove only 58.
        Set keys = keepIds == null 
                            ? pendingItems.keySet()
                            : new HashSet(pendingItems.keySet());
        if (keepIds != null) {
            keys.removeAll(keepIds);
        }
        for ( String id : (Set<String>) keys ) {
            removeFromPendingLog( id, (SyncItem2)pendingItems.get(id) );
        }
    }
    
    @Override
    protected SyncChanges fetchChanges(final Folder folder) {
        // A fresh batch is built for each call and filled under the syncMap lock, as in
        // deleteFolderItems.
        final SyncChanges syncChanges = new SyncChanges();
        
        synchronized (syncMap) {
            addPendingChanges(syncChanges, folder);
        }

        return syncChanges;
    }
    
    @Override
    public SyncProperties getStore() {
        // Settings come from the CalendarSyncManager built in the constructor.
        return converter.getSettings();
    }

    @Override
    public String getFolderServerId(Folder folder) {
        // The folder's server id is resolved by the CalendarSyncManager, not by idMapper.
        return converter.getServerKey(folder);
    }
    
    @Override
    public void applyChange(Folder folder, SyncResponse change) {
        // Server responses for the folder are applied by the CalendarSyncManager, which was built
        // with this handler.
        converter.applyResponse(folder, change);
    }
}
