/*
 * Connects a local contact change log with server sync exchanges. fetchChanges turns pending
 * transaction-log entries into an outgoing SyncChanges batch. applyChange takes the server
 * response, first settles the outcome of that batch and then applies the server's own adds,
 * updates and deletes locally. The two phases share state: loadPendingChanges fills changedIds and
 * deletedIds, and processResults reads and then clears them, so each apply must follow its
 * matching fetch. Local and server ids are linked through keyMapper, folder sync keys are kept in
 * keyStore, and every outcome goes to the account's contact report helper.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.mail.service.eas.EasContentHandler;
import android.util.Log;

import com.pelvitec.Z7.service.account.SyncDataStore;
import com.pelvitec.Z7.service.eas.contact.EasContactConverter;
import com.pelvitec.Z7.service.eas.keymap.KeyMapper;
import com.pelvitec.Z7.service.eas.keymap.KeyStore;
import com.pelvitec.Z7.service.eas.task.ByNameFinder;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.ContactReportHelper;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.PropertyBag;
import com.pelvitec.eas.model.PropertyNode;
import com.pelvitec.eas.model.SimplePropertyNode;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncResponses;
import com.pelvitec.eas.model.TextNode;
import com.pelvitec.calendar.sync.SyncProperties;
import com.pelvitec.g.task.ItemType;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.SyncItemResult;
import com.pelvitec.sync.SyncMarker;
import com.pelvitec.sync.SyncServiceInfo;
import com.pelvitec.sync.TextItem;
import com.pelvitec.sync.TransactionLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Update type codes are used the same way throughout: 1 is an add, 2 a change and 3 a delete, as
 * the switches in loadPendingChanges and reportResult map them.
 */
public class ContactsSyncHandler extends EasContentHandler {

    /**
     * Matches add responses back to the PropertyBag that was sent, using the local id text carried
     * in the response.
     */
    private final ByNameFinder nameFinder = new ByNameFinder();
    /**
     * Two-way map between server ids and integer local keys, taken from the account preferences'
     * item cache.
     */
    private KeyMapper keyMapper;
    /**
     * Per-folder sync keys; applyChange writes to it and getFolderServerId reads from it.
     */
    private KeyStore keyStore;
    /**
     * Local sync ids of changes sent in the current batch. loadPendingChanges sets it, and
     * processResults resets it to null, which resolveTrackedItems treats as nothing to resolve.
     */
    private Set changedIds;
    /**
     * Same lifecycle as changedIds, but for deletions (update type 3).
     */
    private Set deletedIds;

    /**
     * Passes every argument to the base handler, then reads both maps from the account
     * preferences.
     */
    public ContactsSyncHandler(EasAccount account,
            ClientContext context,
            short serviceBlueprintId,
            SyncMarker baseSyncMarker,
            SyncDataStore dataStore,
            SyncServiceInfo serviceInfo,
            TransactionLog txLog,
            boolean byFolder) {
        super(account, context, serviceBlueprintId, baseSyncMarker, dataStore, serviceInfo,
                txLog, byFolder);
        this.keyMapper = account.getAccountPreferences().getItemCache();
        this.keyStore = account.getAccountPreferences().getSyncKeyMap();
    }

    /**
     * The collection argument is ignored; the batch is always built from the whole pending log.
     */
    @Override
    protected SyncChanges fetchChanges(Folder collection) {
        SyncChanges changes = new SyncChanges();
        // Also resets changedIds and deletedIds as a side effect, ready for the processResults
        // call that follows.
        loadPendingChanges(changes);
        return changes;
    }

    /**
     * Outgoing results are processed first, so key mappings for locally added items are stored
     * before server-sourced changes consult keyMapper.
     */
    @Override
    public void applyChange(Folder msgFolder, SyncResponse response) {
        // Make the Column SyncIds Match
        processResults(response.getChanges(), response.getFirstCollection());

        // Process Server Sourced Changes
        SyncChanges changes = response.getCollection();
        // Collects one text message per failed server-sourced item; they are logged together,
        // once.
        List failures = new LinkedList();
        if (changes != null && changes.hasChanges()) {
            addItems(changes.getNewItems(), failures);
            changeItems(changes.getUpdatedItems(), failures);
            deleteItems(changes.getDeletedItems(), failures);
        }
        // The collected failures are only logged, and only at SEVERE; nothing is retried here.
        if (failures.size() > 0 && Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, "EasContactsSyncContentHandler",
                    "Failed to apply server changes:\n" + failures);
        }

        // Update the folder sync key
        keyStore.putKeyValue(changes.getFolderId(), response.getSyncKey());

        // Report the remaining adds as failed
        if (response.isMoreAvailable()) {
            // Runs only when the server has more data, reporting every new item still left in the
            // first collection as a failed client add.
            reportFailures(response.getFirstCollection());
        }
    }

    /**
     * Drains the list in place by removing index 0 until it is empty. Each bag is reported with
     * its required and optional tag completeness, and an empty list reports nothing.
     */
    private void reportFailures(SyncChanges changes) {
        ContactReportHelper helper = getAccount().getReporter().getContactHelper();
        // Report these fails and remove them from the array
        List list = changes.getNewItems();
        while (list.size() > 0) {
            PropertyBag props = (PropertyBag)list.remove(0);
            helper.reportClientContactAdd(TransferResult.FAIL, props.hasAllRequiredTags(),
                    props.hasAllOptionalTags());
        }
    }

    /**
     * Runs three passes over the response: adds, then changes, then deletions. For an add with
     * status ONE, the text holds the local id. For example, text "42" maps the response's server
     * id to 42 and removes the add entry for id 42 from the log.
     */
    private synchronized void processResults(SyncResponses responses, SyncChanges changes) {
        ContactReportHelper helper = getAccount().getReporter().getContactHelper();
        for (TextNode textNode : (Iterable<TextNode>) responses.getAdds()) {
            if (ONE.equals(textNode.getStatus())) {
                // The text must be a decimal integer; otherwise the Integer constructor throws
                // NumberFormatException.
                Integer localId = new Integer(textNode.getText());
                keyMapper.storeKeyMapping(textNode.getServerId(), localId, null);
                // Adds are not kept in a tracked set, so each successful add entry is removed and
                // confirmed here, one by one.
                removeTrackedItem((short) 1, localId.intValue());
                Log.d("EasContactsSyncContentHandler", "Item (localId:'" + textNode.getText()
                    + "'; serverId:'" + textNode.getServerId() + "') added to server");
                // Looks up the sent bag whose name matches the local id text, to report its tag
                // completeness.
                PropertyBag props = (PropertyBag)nameFinder.findByName(textNode.getText(), changes.getNewItems());
                helper.reportClientContactAdd(TransferResult.OK, props.hasAllRequiredTags(),
                        props.hasAllOptionalTags());
            } else if (SIX.equals(textNode.getStatus())) {
                // Status SIX also removes the log entry, so the malformed item is not sent again.
                // Any other failed add leaves its entry, and the next loadPendingChanges picks it
                // up again.
                removeTrackedItem((short) 1, Integer.parseInt(textNode.getText()));
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "EasContactsSyncContentHandler",
                            "Add failed for malformed item (localId:'" + textNode.getText() + "'");
                }
            } else {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "EasContactsSyncContentHandler",
                            "Add failed for item (localId:'" + textNode.getText() + "'");
                }
            }
        }

        // Gathers local keys of failed changes. Statuses SIX and SEVEN are only logged and not
        // added here, so resolveTrackedItems confirms and drops those entries like successes.
        Set failedIds = new HashSet();
        for (SimplePropertyNode spnChange : (Iterable<SimplePropertyNode>) responses.getChanges()) {
            if (ONE.equals(spnChange.getStatus())) {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "EasContactsSyncContentHandler",
                            "Item (serverId:'" + spnChange.getServerId() + "') updated to server");
                }
            } else {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "EasContactsSyncContentHandler",
                            "Change failed for item (serverId:'" + spnChange.getServerId() + "'");
                }
                if (SIX.equals(spnChange.getStatus())) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, "EasContactsSyncContentHandler",
                                "Change failed for malformed item (serverId:'"
                                     + spnChange.getServerId() + "'");
                    }
                } else if (SEVEN.equals(spnChange.getStatus())) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, "EasContactsSyncContentHandler",
                                "Conflict for item (serverId:'" + spnChange.getServerId() + "'");
                    }
                } else {
                    // Only failures other than SIX and SEVEN reach this line, and their log
                    // entries are kept.
                    failedIds.add(keyMapper.getLocalKeyForServerKey(spnChange.getServerId()));
                }
            }
        }

        // Settles every tracked change. Clearing the set afterwards means a second apply without a
        // new fetch resolves nothing.
        resolveTrackedItems((short) 2, changedIds, failedIds);
        changedIds = null;

        // A fresh set for deletions; here any status other than ONE counts as failed.
        failedIds = new HashSet();
        for (PropertyNode pn : (Iterable<PropertyNode>) responses.getDeletions()) {
            if (ONE.equals(pn.getStatus())) {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "EasContactsSyncContentHandler",
                            "Item (serverId:'" + pn.getServerId() + "') deleted from server");
                }
            } else {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "EasContactsSyncContentHandler",
                            "Deletion failed for item (serverId:'" + pn.getServerId() + "'");
                }
                failedIds.add(keyMapper.getLocalKeyForServerKey(pn.getServerId()));
            }
        }

        // Settles tracked deletions the same way; a successful deletion also drops its key
        // mapping.
        resolveTrackedItems((short) 3, deletedIds, failedIds);
        deletedIds = null;

        // Update the transaction log
        getDeliveryLog().save();
    }

    /**
     * Copies the log into an array first, so entries can be removed from the live log during the
     * loop. For example, with trackedIds {5,9} and failedIds {9}: entry 5 is reported OK,
     * confirmed and removed, while entry 9 is reported FAIL and stays for the next attempt.
     */
    private void resolveTrackedItems(short updateType, Set trackedIds, Set failedIds) {
        if (trackedIds == null || trackedIds.size() == 0) {
            return;
        }
        FeedEntry[] entries = (FeedEntry[])getDeliveryLog().getOrCreateLog((short) 0).
            toArray(new FeedEntry[0]);
        for (int i = 0; i < entries.length; i++) {
            SyncItem2 syncItem = (SyncItem2)entries[i].get(ContactFields.LOG_ITEM);
            // Entries of other update types are skipped, so an id with both a change and a delete
            // entry is settled only by its own type.
            if (updateType != syncItem.getUpdateType()) {
                continue;
            }

            int id = syncItem.getSyncId();
            // The int id is boxed to Integer here; the tracked sets hold Integer values added by
            // loadPendingChanges.
            if (trackedIds.contains(id)) {
                if (failedIds.contains(id)) {
                    // If the item failed, report it
                    reportResult(updateType, TransferResult.FAIL);
                } else {
                    // If the update succeeded, report it and remove it.
                    reportResult(updateType, TransferResult.OK);
                    syncMap.confirmChange(syncItem.getSyncId(), syncItem.getLocalChangeCount(),
                            syncItem.getRemoteChangeCount());
                    getDeliveryLog().getOrCreateLog((short) 0).remove(entries[i]);
                    // After a successful delete, the local key is removed from keyMapper so it no
                    // longer resolves to a server id.
                    if (updateType == 3) {
                        // If it was a successful deletion, remove the item from the key map
                        keyMapper.deleteByLocalKey(Integer.valueOf(id));
                    }
                }
            }
        }
    }

    /**
     * Routes a result to the helper method for its update type; any type other than 1, 2 or 3
     * reports nothing.
     */
    private void reportResult(short updateType, TransferResult result) {
        ContactReportHelper helper = getAccount().getReporter().getContactHelper();
        switch (updateType) {
        case 1:
            helper.reportClientAdds(result);
            break;
        case 2:
            helper.reportClientChanges(result);
            break;
        case 3:
            helper.reportClientDeletes(result);
            break;
        }
    }

    /**
     * Remove one transaction log entry given two identifiers.
     *
     * @param updateType The type of change to search for.
     * @param id The local database ID to search for.
     */
    private void removeTrackedItem(short updateType, int id) {
        // Stops at the first entry matching both id and type. If nothing matches, the log and
        // syncMap are left unchanged.
        FeedEntry[] entries = (FeedEntry[])getDeliveryLog().getOrCreateLog((short) 0).
            toArray(new FeedEntry[0]);
        for (int i = 0; i < entries.length; i++) {
            SyncItem2 syncItem = (SyncItem2)entries[i].get(ContactFields.LOG_ITEM);
            if (syncItem.getSyncId() == id && syncItem.getUpdateType() == updateType) {
                syncMap.confirmChange(syncItem.getSyncId(), syncItem.getLocalChangeCount(),
                        syncItem.getRemoteChangeCount());
                getDeliveryLog().getOrCreateLog((short) 0).remove(entries[i]);
                return;
            }
        }
    }

    /**
     * Each server-sourced new bag becomes a SyncItem2 with update type 1 and converted item data,
     * which handleReceivedItem applies locally. A failure is recorded and reported, but not
     * retried.
     */
    private void addItems(List items, List failures) {
        for (Object item : items) {
            PropertyBag props = (PropertyBag)item;

            // The value keyMapper returns for the bag is the key this item is applied under.
            int updateKey = keyMapper.getOrCreateLocalKey(props);
            SyncItem2 changeItem = new SyncItem2(0, updateKey, (short) 0,
                    (short) 0, (short) 101);

            changeItem.setUpdateFlags(0);
            changeItem.setItemData(EasContactConverter.convertToEas(props));
            changeItem.setUpdateType(1);

            // The helper is fetched again for each item; every item produces exactly one
            // server-add report.
            ContactReportHelper helper = getAccount().getReporter().getContactHelper();
            // Process the item
            if (Result.isFailure(handleReceivedItem(null, changeItem).getResult())) {
                failures.add("Item (serverId:'" + props.getServerId() + "' mappedId:'"
                        + updateKey + "') ADD failed\n");
                helper.reportServerAdds(TransferResult.FAIL);
            } else {
                helper.reportServerAdds(TransferResult.OK);
            }
        }
    }

    /**
     * Mirrors addItems with update type 2. A failed change is reported, then retried as an add, so
     * one bag can produce a failed change report plus an add report, and two failure messages if
     * both fail.
     */
    private void changeItems(List items, List failures) {
        for (Object item : items) {
            PropertyBag props = (PropertyBag)item;

            int updateKey = keyMapper.getOrCreateLocalKey(props);
            SyncItem2 changeItem = new SyncItem2(0, updateKey, (short) 0,
                    (short) 0, (short) 101);

            changeItem.setUpdateFlags(0);
            changeItem.setItemData(EasContactConverter.convertToEas(props));
            changeItem.setUpdateType(2);

            ContactReportHelper helper = getAccount().getReporter().getContactHelper();
            // Process the item
            if (Result.isFailure(handleReceivedItem(null, changeItem).getResult())) {
                failures.add("Item (serverId:'" + props.getServerId() + "' mappedId:'"
                        + updateKey + "') CHANGE failed\n");
                helper.reportServerChanges(TransferResult.FAIL);
                // Change failed, upsert
                addItems(Collections.singletonList(props), failures);
            } else {
                helper.reportServerChanges(TransferResult.OK);
            }
        }
    }

    /**
     * Bags whose server id has no mapping are skipped without any report, since there is no local
     * key for them.
     */
    private void deleteItems(List items, List failures) {
        for (Iterator i = items.iterator(); i.hasNext();) {
            PropertyBag props = (PropertyBag)i.next();
            if (!keyMapper.containsServerKey(props.getServerId())) {
                continue;
            }

            int updateKey = keyMapper.getOrCreateLocalKey(props);
            SyncItem2 changeItem = new SyncItem2(0, updateKey, (short) 0,
                    (short) 0, (short) 101);

            changeItem.setUpdateFlags(0);
            // A deletion carries no item data; only the key and update type are set.
            changeItem.setUpdateType(3);

            ContactReportHelper helper = getAccount().getReporter().getContactHelper();
            // Process the item
            if (Result.isFailure(handleReceivedItem(null, changeItem).getResult())) {
                failures.add("Item (serverId:'" + props.getServerId() + "' mappedId:'"
                        + updateKey + "') DELETE failed\n");
                helper.reportServerDeletes(TransferResult.FAIL);
            } else {
                // The server-key mapping is removed only after the local delete succeeds; a failed
                // delete keeps it.
                keyMapper.deleteByServerKey(props.getServerId());
                helper.reportServerDeletes(TransferResult.OK);
            }
        }
    }

    /**
     * Sends nothing directly. It schedules a sync of the contacts folder with policy 0 and the
     * local-changes flag set, then always returns false.
     */
    @Override
    synchronized public boolean sendChanges(boolean byAppRequest) {
        requestSync(0, true);
        return false;
    }

    /**
     * With the counters swapped, a map item with remote counter 4 and local counter 2 yields a
     * change with local count 5 and remote count 2, before the base handler takes over.
     */
    @Override
    synchronized public SyncItemResult processExistingItemChange(Object item,
            SyncItem2 changeItem, SyncMapItem syncItem) {
        // Local and remote counters are swapped for contacts
        changeItem.setLocalChangeCount((short)(syncItem.getRemoteCounter() + 1));
        changeItem.setRemoteChangeCount(syncItem.getLocalCounter());
        return super.processExistingItemChange(item, changeItem, syncItem);
    }

    /**
     * Prunes nothing itself. It schedules a sync with the given policy and without the
     * local-changes flag, and always returns OK.
     */
    @Override
    synchronized public Result pruneFolderItems(int policy) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "EasContactsSyncContentHandler", "checkForUpdates");
        }
        requestSync(policy, false);
        return Result.OK;
    }

    /**
     * Wraps the contacts folder in a one-element array. If findContactsFolder finds none, that
     * element is null.
     */
    private void requestSync(int policy, boolean localChanges) {
        getAccount().getSyncHandler().scheduleFoldersListSync(new Folder[] { findContactsFolder() }, policy,
                localChanges);
    }

    /**
     * Returns the first folder in the store whose class is Contacts, or null when there is none.
     */
    private Folder findContactsFolder() {
        for (Folder folder : (Iterable<Folder>)getAccount().getAccountPreferences().getFolderStore().getFolders()) {
            if (folder.getFolderClass() == ItemType.Contacts) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Ignores the policy and always reports OK.
     */
    public Result onUpdateRequested(int policy) {
        return Result.OK;
    }

    @Override
    public void flushLog() {
        // Delegates to the base flushChanges with true.
        flushChanges(true);
    }

    /**
     * Walks a snapshot of the log. Each entry is either dropped, loaded with missing data, or
     * converted into a PropertyBag and put in the batch bucket for its update type.
     */
    synchronized private void loadPendingChanges(SyncChanges changes) {
        changedIds = new HashSet();
        deletedIds = new HashSet();
        TransactionLog txLog = getDeliveryLog();
        // index[0] stays 0 throughout; it is passed as-is to every removeChange call.
        int[] index = new int[] { 0 };
        FeedEntry[] entries = (FeedEntry[])txLog.getLog((short) 0).
            toArray(new FeedEntry[0]);
        for (int i = 0, entriesLength = entries.length; i < entriesLength; i++) {
            FeedEntry entry = entries[i];

            SyncItem2 syncItem = (SyncItem2)entry.get(ContactFields.LOG_ITEM);
            // A null item ends the whole scan, not just this entry. The error is logged only if
            // the log still reports change state 1.
            if (syncItem == null) {
                if (txLog.hasChangeState((short) 0, 1)) {
                    Log.e("EasContactsSyncContentHandler", "ERROR: getFirstChange " +
                        "returned null for the first item in a " +
                        "SYNC_STATE_PENDING yet we had items in a pending " +
                        "state.  This is a critical " +
                        "issue and needs immediate attention");
                }
                break;
            }

            int updateType = syncItem.getUpdateType();

            // Check whether the item has been reported as changed but is now deleted.
            if (updateType == 1 || updateType == 2) {
                // A missing or deleted map item means the change is stale. The entry is removed
                // and confirmed so it is not offered again.
                SyncMapItem item3 = syncMap.findItem(syncItem.getSyncId());
                if (item3 == null || item3.isDeleted()) {
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, "EasContactsSyncContentHandler",
                                "Item that was reported as changed / new has already been " +
                                "deleted. Ignoring.");
                    }
                    txLog.removeChange((short) 0,
                            syncItem, index[0]);
                    syncMap.confirmChange(syncItem.getSyncId(), syncItem.getLocalChangeCount(),
                            syncItem.getRemoteChangeCount());
                    continue;
                }
            }

            SyncItemData syncItemData = syncItem.getItemData();

            // For add and change, load the item data when the change log lacks it.
            if (updateType == 1 && (syncItemData == null ||
                    !syncItemData.isFlagSet()) || updateType == 2 &&
                    syncItemData == null) {
                SyncItem[] parentItem = new SyncItem[1];

                // See if there's a lookup in the local id map.
                ItemKey[] mapped = new ItemKey[1];
                // With no item key the entry is removed from the log but, unlike the other drop
                // paths, not confirmed in syncMap.
                if (Result.isFailure(syncMap.getItemKey(syncItem.getSyncId(), mapped))) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, "EasContactsSyncContentHandler",
                                "Missing local id map for item add, removing from change log");
                    }

                    txLog.removeChange((short) 0,
                            syncItem, index[0]);

                    // do not need to process this item any further
                    continue;
                }
                // Keys of type 1 are read through setFolderProperties. Any other key first needs
                // its parent folder entry from syncMap, then getItemData.
                boolean mappedIsText =  mapped[0].getType()==1;
                // get the underlying item data
                Result result = Result.OK;
                TextItem mappedText = null;
                if (mappedIsText) {
                    TextItem[] textItem = new TextItem[1];
                    result = getDataStore().setFolderProperties(
                        (SyncItem)mapped[0], textItem);

                    mappedText = (TextItem)textItem[0];
                    syncItemData = mappedText;
                } else {
                    result = syncMap.getItemEntry(syncItem.getParentFolderId(), parentItem);
                    if (!Result.isFailure(result)) {
                        SyncItemData[] newSyncItemData = new SyncItemData[1];
                        result = getDataStore().getItemData((SyncItem)parentItem[0],
                                mapped[0], newSyncItemData);
                        syncItemData = newSyncItemData[0];
                    }
                }
                // There are three outcomes. Any other error logs a warning and keeps the entry for
                // a later retry. NOT_FOUND drops and confirms the entry quietly. OK with null data
                // logs SEVERE and also drops and confirms it.
                if (Result.isFailure(result) || syncItemData == null) {
                    // there are two possibilities here that we have to deal with
                    //      1. The item has since been deleted which is the source of the failure
                    //      2. Something catastrophic has happened and we need to log the error
                    // if the result is OK, the item was not found during lookup.
                    if (!(result.equals(Result.NOT_FOUND)) &&
                            !(result.equals(Result.OK))) {
                        if (Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(Level.WARNING, "EasContactsSyncContentHandler",
                                    "Failed to retrieve item data: " + result);
                        }
                    } else {
                        if (result.equals(Result.OK)) {
                            // See comments above
                            if (Z7Logger.isLoggable(Level.SEVERE)) {
                                Z7Logger.log(Level.SEVERE, "EasContactsSyncContentHandler",
                                        "Missing data for item add, removing from change log");
                            }
                        } else {
                            if (Z7Logger.isLoggable(Level.FINE)) {
                                Z7Logger.log(Level.FINE, "EasContactsSyncContentHandler",
                                        "Item that was reported as changed / new was no longer " +
                                        "present. Ignoring.");
                            }
                        }
                        // Remove the Change from the log.
                        txLog.removeChange((short) 0,
                                syncItem, index[0]);
                        syncMap.confirmChange(syncItem.getSyncId(), syncItem.getLocalChangeCount(),
                                syncItem.getRemoteChangeCount());
                        result = Result.OK;
                    }
                    continue;
                }

                // Replace entry / SyncItem
                FeedEntry newEntry = (FeedEntry)syncItem.clone();
                syncItem = new SyncItem2(newEntry);
                syncItem.setItemData(syncItemData);
            }

            PropertyBag props = EasContactConverter.convertFromEas(syncItem.getItemData());

            // The server id is set only when the local key is mapped; otherwise the bag keeps
            // whatever id the converter gave it.
            String serverId = keyMapper.getServerKeyForLocalKey(Integer.valueOf(syncItem.getSyncId()));
            if (serverId != null) {
                props.setServerId(serverId);
            }

            // Stores the local sync id in decimal text form, matching how processResults parses
            // add-response text and finds the sent bag by name.
            props.setMessageId(Integer.toString(syncItem.getSyncId()));

            // Only changes and deletes are recorded in tracked sets; adds are settled one at a
            // time in processResults.
            switch (updateType) {
                case 1:
                    changes.addNewItem(props);
                    break;
                case 2:
                    changes.addUpdatedItem(props);
                    changedIds.add(new Integer(syncItem.getSyncId()));
                    break;
                case 3:
                    changes.addDeletedItem(props);
                    deletedIds.add(new Integer(syncItem.getSyncId()));
                    break;
                // An unknown type is logged and left out of the batch, but its log entry stays.
                default:
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, "EasContactsSyncContentHandler",
                                "Unexpected updateType");
                    }
                    break;
            }
        }
    }

    @Override
    public SyncProperties getStore() {
        // Always returns null.
        return null;
    }

    @Override
    public String getFolderServerId(Folder folder) {
        // Returns keyStore's value for the folder's server id, or its default; applyChange updates
        // keyStore with each response's sync key.
        return keyStore.getKeyOrDefault(folder.getServerId());
    }
}
