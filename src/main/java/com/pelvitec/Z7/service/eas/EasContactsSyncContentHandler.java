/*
 * Synchronizes contacts with an Exchange ActiveSync server by turning the local change log into
 * outgoing contact items, settling each server reply against that log, and applying the adds,
 * changes and deletes the server sends back. doGetLocalChanges fills mChanges and mDeletions with
 * the local ids of the change and delete entries it packs, and handleResponses reads those sets
 * once and then clears them, so each reply must follow its own doGetLocalChanges call. Adds are
 * tracked another way: each carries its local id as client id, and the server's add responses echo
 * that id back. The key mapper links server ids to local ids across all of these steps, and the
 * sync key mapper stores the per-collection sync key once each reply is fully handled.
 */
package com.pelvitec.Z7.service.eas;

import android.util.Log;

import com.pelvitec.Z7.service.eas.contact.EasContactConverter;
import com.pelvitec.Z7.service.eas.entity.FolderSerializer;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.eas.keymap.KeyStore;
import com.pelvitec.Z7.service.eas.task.ByClientIdRemover;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.ContactReportHelper;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact2.ContactRecord;
import com.pelvitec.eas.protocol.entity.AddResponse;
import com.pelvitec.eas.protocol.entity.BaseCommandResponse;
import com.pelvitec.eas.protocol.entity.ChangeResponse;
import com.pelvitec.eas.protocol.entity.ContactItem;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.Responses;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.protocol.sync.SyncProperties;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncItemResult;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.sync.Z7SyncServiceInfo;
import com.pelvitec.sync.Z7SyncTxLog;
import com.pelvitec.sync.Z7TransactionalStore;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class EasContactsSyncContentHandler extends EasSDSyncContentHandlerImpl {
    public static final String TAG = "EasContactsSyncContentHandler";

    // we need a way to lookup a set of changes we have sent to the server so we can be sure we
    // delete them on completion
    private KeyMapper mKeyMapper;
    /**
     * Sync keys by collection id: written at the end of handleSyncResponse and read back in
     * getSyncKey.
     */
    private KeyStore mSyncKeyMapper;
    /**
     * Local ids of change entries (update type 2) packed into the last outgoing batch; null once
     * handleResponses has settled them.
     */
    private Set<Integer> mChanges;
    /**
     * Local ids of delete entries (update type 3) in the last outgoing batch; same lifetime as
     * mChanges.
     */
    private Set<Integer> mDeletions;
    /**
     * Pulls a sent add out of the outgoing new-items list by its client id, so that only
     * unconfirmed adds remain for reportLocalChangesLeft.
     */
    private final ByClientIdRemover m_addsRemover = new ByClientIdRemover();

    public EasContactsSyncContentHandler(EASAccount account, ClientContext context,
            short contentType, Z7TransactionalStore syncMap,
            Z7ClientSyncDataStore pisDataStore, Z7SyncServiceInfo serviceInfo, Z7SyncTxLog txLog,
            boolean isDataStoreComplete) {
        super(account, context, contentType, syncMap, pisDataStore, serviceInfo, txLog,
                isDataStoreComplete);

        // Both mappers come from the account's preferences object, so this handler shares them
        // with the account rather than owning its own copies.
        mKeyMapper = account.getEasAccountPreferences().getKeyMapper();
        mSyncKeyMapper = account.getEasAccountPreferences().getSyncKeyMapper();
    }

    @Override
    public ExchangeSyncContent<? extends SyncCollection> doGetLocalChanges(Folder folder) {
        ExchangeSyncContent<ContactItem> pendingChanges = new ExchangeSyncContent<ContactItem>();

        // This call also replaces mChanges and mDeletions with sets for the new batch.
        addPendingChanges(pendingChanges);
        return pendingChanges;
    }

    @Override
    public void handleSyncResponse(Folder folder, EasSyncResponse response) {
        // Replies to our own changes are handled first, so mappings for newly confirmed adds
        // already exist when the server's commands look up local keys below.
        handleResponses(response.getResponses(), response.getSentLocalChanges());
        
        ExchangeSyncContent<ContactItem> serverChanges = response.getCommands();
        // Errors from all three passes are collected here and logged together as a single message.
        List<String> errors = new LinkedList<String>();
        if (serverChanges != null && serverChanges.hasChanges()) {
            applyAdds(serverChanges.getNewItems(), errors);
            applyChanges(serverChanges.getChanged(), errors);
            applyDeletes(serverChanges.getDeleted(), errors);
        }
        if (errors.size() > 0 && Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, TAG, "Failed to apply server changes:\n" + errors);
        }
        // Only update this at the very end
        mSyncKeyMapper.putSyncKey(serverChanges.getCollectionId(), response.getSyncKey());
        
        if (response.isFinal()) {
            //Report any client items left in the response (effectively the ones not acked by the server)
            reportLocalChangesLeft(response.getSentLocalChanges());
        }
    }
    
    /**
     * Drains the sent new-items list: each remaining add is removed and reported as a failed
     * client add, together with its email and phone flags. Adds confirmed earlier were already
     * taken out by handleResponses, so only unacknowledged ones are counted. A second call on the
     * same list reports nothing.
     */
    private void reportLocalChangesLeft(ExchangeSyncContent localChanges) {
        ContactReportHelper report = getAccount().getReportFactory().createContactReport();
        List<ContactItem> adds = localChanges.getNewItems();
        while (adds.size()>0) {
            ContactItem add = adds.remove(0);
            report.clientAddContact(TransferResult.FAIL, add.hasEmail(), add.hasPhoneNumber());
        }
    }

    /**
     * Synchronized on the same monitor as addPendingChanges, so the tracking sets are not rebuilt
     * while a reply is being settled. Adds, changes and deletes are handled in that order, and one
     * commit of the transaction log follows them.
     */
    private synchronized void handleResponses(Responses responses, ExchangeSyncContent sentLocalChanges) {
        ContactReportHelper report = getAccount().getReportFactory().createContactReport();
        
        for (AddResponse addResponse : responses.getAdds()) {
            // On success the server id is mapped to the local id, the add entry (type 1) is
            // removed from the log, and the item is taken out of the sent list and reported as OK.
            if (STATUS_SUCCESS.equals(addResponse.getStatus())) {
                // The local id is the decimal string set as client id in addPendingChanges; a
                // non-numeric value throws NumberFormatException.
                Integer clientId = new Integer(addResponse.getLocalId());

                mKeyMapper.mapKeys(addResponse.getServerId(), clientId, null);

                deleteFromChangeLog((short) 1, clientId);
                Log.d(TAG, "Item (localId:'" + addResponse.getLocalId() + "'; serverId:'" + addResponse.getServerId() + "') added to server");
                
                ContactItem confirmed = (ContactItem) m_addsRemover.remove(addResponse.getLocalId(), sentLocalChanges.getNewItems());
                report.clientAddContact(TransferResult.OK, confirmed.hasEmail(), confirmed.hasPhoneNumber());
             } else if (STATUS_MALFORMED_ITEM.equals(addResponse.getStatus())) {
                deleteFromChangeLog((short) 1, Integer.parseInt(addResponse.getLocalId()));
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, "Add failed for malformed item (localId:'" + addResponse.getLocalId() + "'");
                }
            } else {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, "Add failed for item (localId:'" + addResponse.getLocalId() + "'");
                }
            }
        }
        // Collects local keys of changes that failed with a status other than malformed or
        // conflict.
        Set<Integer> failed = new HashSet<Integer>();
        Iterator<ChangeResponse> changeIt = responses.getChanges().iterator();
        while (changeIt.hasNext()) {
            ChangeResponse change = changeIt.next();
            if (!STATUS_SUCCESS.equals(change.getStatus())) {               
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, "Change failed for item (serverId:'" + change.getServerId() + "'");
                }
                if (STATUS_MALFORMED_ITEM.equals(change.getStatus())) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, TAG, "Change failed for malformed item (serverId:'" + change.getServerId() + "'");
                    }
                    // Malformed and conflict results never reach the failed set. If their ids are
                    // in mChanges, deleteSuccessfulFromChangeLog therefore clears their entries
                    // and reports them as OK.
                    continue;
                } else if (STATUS_CONFLICT.equals(change.getStatus())) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, TAG, "Conflict for item (serverId:'" + change.getServerId() + "'");
                    }
                    continue;
                }
                failed.add(mKeyMapper.getLocalKey(change.getServerId()));
            } else {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, TAG, "Item (serverId:'" + change.getServerId() + "') updated to server");
                }
            }
        }
        // Clears every type-2 entry that was sent and is not in failed. Nulling the set means a
        // later reply without a fresh addPendingChanges clears nothing, because of the null guard.
        deleteSuccessfulFromChangeLog((short) 2, mChanges, failed);
        mChanges = null;
       
        failed = new HashSet<Integer>();
        Iterator<BaseCommandResponse> delIt = responses.getDeletions().iterator();
        while (delIt.hasNext()) {
            BaseCommandResponse deletion = delIt.next();
            if (!STATUS_SUCCESS.equals(deletion.getStatus())) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, "Deletion failed for item (serverId:'" + deletion.getServerId() + "'");
                }
                // Unlike changes, every non-success deletion counts as failed and keeps its log
                // entry.
                failed.add(mKeyMapper.getLocalKey(deletion.getServerId()));
            } else {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, TAG, "Item (serverId:'" + deletion.getServerId() + "') deleted from server");
                }
            }
        }
        deleteSuccessfulFromChangeLog((short) 3, mDeletions, failed);
        mDeletions = null;

        // One commit covers all removals made by the three passes.
        getTxLog().commit();
    }

    /**
     * For each log entry of the given type whose id was sent: if the id is in failed, a failure is
     * reported and the entry stays; otherwise the entry is reported as OK, its pending change is
     * completed in the sync map, and it is removed. For deletes, its key mapping is dropped as
     * well. Example: sent {4,7} and failed {7} removes 4 and keeps 7. Entries not in changesSent
     * are left alone.
     */
    private void deleteSuccessfulFromChangeLog(short updateType, Set<Integer> changesSent, Set<Integer> failed) {
        // With nothing sent, no reports are made at all.
        if ( changesSent == null || changesSent.size() == 0) return;
        SyncItem2 syncItem;
        // The loop runs over a snapshot array, so removing entries from the live log does not
        // disturb it.
        FeedEntry[] items = (FeedEntry[]) getTxLog().getLog((short) 0).toArray(new FeedEntry[0]);
        for (int i = 0; i < items.length; i++) {
            syncItem = (SyncItem2)items[i].get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
            if ( updateType != syncItem.getUpdateType()) continue;
            int id = syncItem.getId();
            if (changesSent.contains(id)) {
                if (failed.contains(id)) {
                    reportClientContactOperation(updateType, TransferResult.FAIL);
                } else {
                    reportClientContactOperation(updateType, TransferResult.OK);
                    updateSyncMap(syncItem);
                    getTxLog().getLog((short) 0).remove(items[i]);
                    if (updateType == 3) {
                        mKeyMapper.remove(Integer.valueOf(id));
                    }
                }
            }
        }
    }
    
    /**
     * Update types 1, 2 and 3 map to the add, change and delete reports; any other value reports
     * nothing.
     */
    private void reportClientContactOperation(short updateType, TransferResult success ) {
       ContactReportHelper report = getAccount().getReportFactory().createContactReport();
       switch(updateType) {
           case 1: report.clientAdd(success); break;
           case 2: report.clientChange(success); break;
           case 3: report.clientDelete(success);
       }
       
    }

    /**
     * Removes only the first entry that matches both id and type. Entries with the same id but
     * another type stay in the log.
     */
    private void deleteFromChangeLog(short updateType, int id) {
        SyncItem2 syncItem;
        FeedEntry[] items = (FeedEntry[]) getTxLog().getLog((short) 0).toArray(new FeedEntry[0]);
        for (int i = 0; i < items.length; i++) {
            syncItem = (SyncItem2)items[i].get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
            if ( syncItem.getId() != id) continue;
            if ( updateType == syncItem.getUpdateType()) {
                updateSyncMap(syncItem);
                getTxLog().getLog((short) 0).remove(items[i]);
                return;
            }
        }
    }
    
    private void updateSyncMap(SyncItem2 syncItem) {
        m_syncMap.pendingChangeComplete(syncItem.getId(), 
                syncItem.getLocalChangeCount(), syncItem.getRemoteChangeCount());        
    }
    
    /**
     * Each server item gets its local key from the mapper and is converted to a local contact
     * record. It is wrapped as an update of type 1 and passed to processReceivedItemInScheduler. A
     * failed result adds an error line and a failed server-add report.
     */
    private void applyAdds(List<ContactItem> serverChanges, List<String> errors) {
        for (ContactItem add : serverChanges) {
            int mappedKey = mKeyMapper.getLocalKey(add);
            SyncItem2 item = new SyncItem2(0, mappedKey,
                    (short) 0,
                    (short) 0,
                    (short) 101);

            item.setUpdateFlags(0);
            ContactRecord z7Item = EasContactConverter.convertToZ7(add);
            item.setItemData(z7Item);
            item.setUpdateType(1);

        	ContactReportHelper report = getAccount().getReportFactory().createContactReport();
            if (Result.Z7_FAILED(processReceivedItemInScheduler(null,
                    item).getResult())) {
                errors.add("Item (serverId:'" + add.getServerId() + "' mappedId:'" + mappedKey + "') ADD failed\n");
                report.serverAdd(TransferResult.FAIL);
            } else {
                report.serverAdd(TransferResult.OK);
            }
        }
    }

    /**
     * Same flow as applyAdds with type 2. If the change fails, the item is retried through
     * applyAdds, so one item can produce both a failed change report and an add report, plus up to
     * two error lines.
     */
    private void applyChanges(List<ContactItem> serverChanges, List<String> errors) {
        for (ContactItem change : serverChanges) {
            int mappedKey = mKeyMapper.getLocalKey(change);
            SyncItem2 item = new SyncItem2(0, mappedKey,
                    (short) 0,
                    (short) 0,
                    (short) 101);

            item.setUpdateFlags(0);
            ContactRecord z7Item = EasContactConverter.convertToZ7(change);
            item.setItemData(z7Item);
            item.setUpdateType(2);
            ContactReportHelper report = getAccount().getReportFactory().createContactReport();
            if (Result.Z7_FAILED(processReceivedItemInScheduler(null,
                    item).getResult())) {
                errors.add("Item (serverId:'" + change.getServerId() + "' mappedId:'" + mappedKey + "') CHANGE failed\n");
                
            	report.serverChange(TransferResult.FAIL);
            	//Add the change as a new item
            	applyAdds(Collections.singletonList(change), errors);
            } else {
            	report.serverChange(TransferResult.OK);
            }
        }
    }

    /**
     * Only server ids that already have a local mapping are processed; the rest are skipped
     * without any report. The delete carries no item data, only type 3. On success the mapping is
     * removed by server id, and on failure it is kept.
     */
    private void applyDeletes(List<ContactItem> serverChanges, List<String> errors) {
        for (SyncItem deletedItem : serverChanges ) {
            // Only delete items that have a local mapping
            if ( mKeyMapper.containsKey(deletedItem.getServerId())) {
                int mappedKey = mKeyMapper.getLocalKey(deletedItem);
                SyncItem2 item = new SyncItem2(0, mappedKey,
                        (short) 0,
                        (short) 0,
                        (short) 101);
    
                item.setUpdateFlags(0);
                item.setUpdateType(3);
                ContactReportHelper report = getAccount().getReportFactory().createContactReport();
                if (Result.Z7_FAILED(processReceivedItemInScheduler(null,
                        item).getResult())) {
                    errors.add("Item (serverId:'" + deletedItem.getServerId() + "' mappedId:'" + mappedKey + "') DELETE failed\n");
                	report.serverDelete(TransferResult.FAIL);
                } else {
                    mKeyMapper.remove(deletedItem.getServerId());
                    report.serverDelete(TransferResult.OK);
                }
            }
        }
    }

    /**
     * Sends nothing directly: it only schedules a sync of the contacts folder with updates
     * enabled, using reason 0, and returns false in every case.
     */
    @Override
    public synchronized boolean sendPendingChanges(boolean forceSend) {
        // we have to implement something different for this content type
        executeSync(0, true);
        return false;
    }

    @Override
    public synchronized SyncItemResult processReceivedItemChangeForExistingItem(Object userData, SyncItem2 itemChange, Z7SyncMapItem syncMapEntry) {
        // set the local change count to the sync map's remote change count plus 1, and the remote
        // change count to the sync map's local change count, so the server's version of the
        // object is always accepted.
        itemChange.setLocalChangeCount((short)(syncMapEntry.getRemoteChangeCount()+1));
        itemChange.setRemoteChangeCount(syncMapEntry.getLocalChangeCount());
        // Example: a sync map entry with local count 3 and remote count 5 gives the incoming
        // change local count 6 and remote count 3 before the base class compares them.
        return super.processReceivedItemChangeForExistingItem(userData, itemChange, syncMapEntry);
    }

    @Override
    public synchronized Result checkForUpdates(final int reason) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "checkForUpdates");
		}	
        // Schedules a sync with updates disabled and returns OK at once, without waiting for the
        // sync's outcome.
        executeSync(reason, false);
        return Result.Z7_OK;
    }
    
    private void executeSync(final int reason, boolean sendUpdates) {
        getAccount().getEasEventHandler().scheduleSync( new Folder [] { getFolder() }, reason, sendUpdates);
    }
    
    /**
     * Restores the saved folder list and returns the first folder whose target is Contacts.
     * Because f is reset after every non-match, the result is null when no such folder exists.
     */
    private Folder getFolder() {
        FolderSerializer fs = getAccount().getEasAccountPreferences().getFolderSerializer();
        Folder f = null;
        Iterator<Folder> folderIterator = fs.restore().iterator();
        while (folderIterator.hasNext()) {
            f = folderIterator.next();
            if ( f.getContentTarget() == ExchangeSyncTask.SyncTarget.Contacts ) break;
            f = null;
        }
        return f;
    }
    
    @Override
    public Result beginSyncTransaction(int estimatedItemCount) {
        return Result.Z7_OK;
    }

    @Override
    public Result endSyncTransaction() {
        // The transaction itself is a no-op here; ending it only calls sendData(true).
        sendData(true);
        return Result.Z7_OK;
    }

    // we need ot add all the pending items into the content, then we need to iterate through
    // them all and, lookup the item, and added them to the sync collection changes
    private synchronized void addPendingChanges(ExchangeSyncContent<ContactItem> pendingChanges)
    {
        // iterates through the entire change log
        mChanges = new HashSet<Integer>();
        // Fresh sets for every batch, so ids from an earlier unanswered batch are dropped.
        mDeletions = new HashSet<Integer>();

        Z7SyncTxLog txLog = getTxLog();

        // fetch the array of all our changes
        FeedEntry[] changes = (FeedEntry[]) txLog.getAllChanges((short) 0).toArray(new FeedEntry[0]);
        SyncItem2 firstChange = null;

        int changeIndex = 0;

        for (FeedEntry theChange : changes)
        {
            firstChange = (SyncItem2)theChange.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
            // if this is null, we ran off the last item. if we have a change tagged as pendings and we have not
            // entries, that is a problem
            if (firstChange == null)
            {   // check to make sure we don't have a problem (ie: in pending, and no entries)
                if (txLog.hasChanges((short) 0, 1))
                {   // this shouldn't happen
                    Log.e(TAG, "ERROR: getFirstChange returned null for the first item in a SYNC_STATE_PENDING yet we had items in a pending state.  This is a critical issue and needs immediate attention");
                }
                break;
            }

            // Update types used throughout this file: 1 add, 2 change, 3 delete.
            int itemUpdateType = firstChange.getUpdateType();

            // skip adds and 'modifies' which have been deleted
            if (itemUpdateType == 1 || itemUpdateType == 2)
            {
                // first, lets see if this change is still valid - if it was for an item we removed, remove it and move on
				Z7SyncMapItem syncMapItem = m_syncMap.getItem(firstChange.getId());

				// A missing or deleted sync map entry means the item is gone locally, so its entry
				// and its pending change are both dropped.
				if ((syncMapItem == null) || (syncMapItem.isDeleted() == true))
                {
					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, TAG, "Item that was reported as changed / new has already been deleted. Ignoring.");
					}
                    txLog.removeChange((short) 0, firstChange, changeIndex);
                    m_syncMap.removePendingChange(firstChange.getId(), firstChange.getLocalChangeCount(), firstChange.getRemoteChangeCount());
                    continue;
                }
            }

            SyncItemData contact = firstChange.getItemData();
            // Adds need a complete object, changes need any data, and deletes never fetch data,
            // since they are sent with whatever the entry already holds.
            if ( (itemUpdateType == 1 && (contact == null || !(contact).isCompleteObject()))
                    || (itemUpdateType == 2 && contact == null) ) {
                // we don't have everything we need, get the raw fields from the DS
                ItemKey[] item = new ItemKey[1];
                item[0] = null;
                // The one-element array serves as an out-parameter. A failed lookup removes the
                // entry without clearing its pending change in the sync map.
                if (Result.Z7_FAILED(m_syncMap.getNativeIdFromSyncId(firstChange.getId(), item ))) {
                	// The map is broken in some way
        			if (Z7Logger.isLoggable(Level.SEVERE)) {
        				Z7Logger.log(Level.SEVERE, TAG, "Missing local id map for item add, removing from change log");
        			}
                	txLog.removeChange((short) 0, firstChange, changeIndex);
                	continue;
                }
                Result result = Result.Z7_OK;
                // Data type 1 is read as a folder. Other items are read from the data store
                // through the native id of their parent folder.
                if ( item[0].getDataType() == 1 ) {
                    Z7Folder[] odata = new Z7Folder[1];
                    odata[0] = null;
                    result = getDataStore().getFolder((com.pelvitec.sync.SyncItem)item[0], odata);
                    contact = odata[0];
                } else {
                    com.pelvitec.sync.SyncItem[] fid = new com.pelvitec.sync.SyncItem[1];
                    SyncItemData[] odata = new SyncItemData[1];
                    odata[0] = null;
                    result = m_syncMap.getNativeFolderIdFromSyncFolderId(firstChange.getParentFolderId(), fid);
                    if (!Result.Z7_FAILED(result)) {
                        result = getDataStore().getItem(fid[0], item[0], odata );
                        contact = odata[0];
                    }
                }
                if (Result.Z7_FAILED(result) || contact == null ) {
                    // Not found, or OK with no data, both drop the entry and its pending change.
                    // Any other failure only logs a warning and skips the entry, which stays in
                    // the log for the next batch.
                    if (result.equals(Result.Z7_E_NOT_FOUND) || result.equals(Result.Z7_OK) ) {
                        if (result.equals(Result.Z7_OK)) {
                            if (Z7Logger.isLoggable(Level.SEVERE)) {
                        	    Z7Logger.log(Level.SEVERE, TAG, "Missing data for item add, removing from change log");
                            }
                        } else {
                    		if (Z7Logger.isLoggable(Level.FINE)) {
                    			Z7Logger.log(Level.FINE, TAG, "Item that was reported as changed / new was no longer present. Ignoring.");
                    		}
                        }
                        txLog.removeChange((short) 0, firstChange, changeIndex);
                        m_syncMap.removePendingChange(firstChange.getId(), firstChange.getLocalChangeCount(), firstChange.getRemoteChangeCount());
                        continue;
                    }
            		if (Z7Logger.isLoggable(Level.WARNING)) {
            			Z7Logger.log(Level.WARNING, TAG, "Failed to retrieve item data: " + result);
            		}	
                    continue;
                }
                // The fetched data is attached to a new SyncItem2 built from the entry's clone,
                // not to the entry taken from the log.
                firstChange = new SyncItem2((FeedEntry)firstChange.clone());
                firstChange.setItemData(contact);
            }
            ContactItem pendingChange = EasContactConverter.convertToEAS(firstChange.getItemData());
            // A server id is set only when a mapping exists; a new add normally has none yet.
            String serverId = mKeyMapper.getServerKey(Integer.valueOf(firstChange.getId()));
            if (serverId != null) {
                pendingChange.setServerId(serverId);
            }
            // handleResponses matches add responses back through this client id, parsing it as an
            // Integer.
            pendingChange.setClientId(Integer.toString(firstChange.getId()));

            switch (itemUpdateType)
            {
                case 1:
                    // add the item
                    pendingChanges.addNewItem(pendingChange);
                    break;

                case 2:
                    // add the item, and save off its id
                    pendingChanges.addUpdate(pendingChange);
                    mChanges.add(new Integer(firstChange.getId()));
                    break;

                case 3:
                    // add the item, and save off its id
                    pendingChanges.addDeleted(pendingChange);
                    mDeletions.add(new Integer(firstChange.getId()));
                    break;

                // The item was already converted, but with an unknown type it is not added to the
                // batch.
                default:
        			if (Z7Logger.isLoggable(Level.SEVERE)) {
        			    Z7Logger.log(Level.SEVERE, TAG, "Unexpected updateType");
        			}
                    break;
            }
        }

    }

   @Override 
     public SyncProperties getSyncProperties() {
         return null;
     }

    @Override
    public String getSyncKey(Folder folder) {
        // Looked up by the folder's server id, which is expected to match the collection id under
        // which handleSyncResponse stores the key.
        return mSyncKeyMapper.getSyncKey(folder.getServerId());
    }

}
