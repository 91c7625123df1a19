package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.eas.task.EasMoveItemTask;
import com.pelvitec.eas.model.MoveItemsRequest;
import android.util.Log;

import com.pelvitec.Z7.service.eas.contact.AttachmentLoader;
import com.pelvitec.Z7.service.eas.contact.EmailSync;
import com.pelvitec.Z7.service.eas.contact.FolderSerializer;
import com.pelvitec.Z7.service.eas.keymap.KeyMapper;
import com.pelvitec.Z7.service.eas.keymap.KeyStore;
import com.pelvitec.Z7.service.eas.task.EasSimpleTask;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.EmailReportHelper;
import com.pelvitec.Z7.service.account.SyncDataStore;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.sync.MailSyncServiceInfo;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.eas.util.TempFile;
import com.pelvitec.g.session.callback.SyncCallback;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.PropertyNode;
import com.pelvitec.eas.model.SimplePropertyNode;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncResponses;
import com.pelvitec.eas.model.TextNode;
import com.pelvitec.calendar.sync.SyncProperties;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.Mail;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.SyncItemResult;
import com.pelvitec.sync.SyncMarker;
import com.pelvitec.sync.SyncServiceInfo;
import com.pelvitec.sync.TransactionLog;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class EasSyncContentHandler extends EasContentHandler {
	
    /**
     * Sync keys stored by folder server id.
     */
	private KeyStore itemMap;
	
    /**
     * Builds the email commands and holds the local / server id mappings.
     */
    private EmailSync requestBuilder;
    
    /**
     * A set containing the local ids of messages whose <code>SEND</code> 
     * command is currently being processed.
     */
    private Set sendingIds = Collections.synchronizedSet(new HashSet());

    /**Local ids of items sent to the server as changes, resolved against
     * the server response. */
    private Set addedIds;
    
    /**Set of local ids of messages that were deleted, to be cleaned up from
     * the transaction log and database upon success. */
    private Set deletedIds;
    
    private List folderUpdates;
    private List remoteFolders;
    private ClientContext account;


	public EasSyncContentHandler(EasAccount account,
			ClientContext contactInfo, short updateType, SyncMarker marker,
			SyncDataStore source, SyncServiceInfo info, TransactionLog log,
			boolean lastUpdate) {
		super(account, contactInfo, updateType, marker, source, info, log,
				lastUpdate);

		this.account = contactInfo;
		this.requestBuilder = new EmailSync(account);
		this.itemMap = account.getAccountPreferences().getSyncKeyMap();
 	    // set up the TempFile cache
	    File cacheDir = this.account.getContext().getCacheDir();
	    // TempFile keeps its cache directory statically, so this setting applies to every
	    // handler.
	    TempFile.setCacheDir(cacheDir);	}

	@Override
	public Result processWholeSyncPackage(Object context, byte[] data,
			int syncId, SDTask task) {
	    if ( Z7Logger.isLoggable( Level.FINE ) ) {
	    	Z7Logger.log(Level.FINE, "EasSDSyncContentHandlerImpl", "processData - ignored");
	    }
	    
	    // Whole-package data is ignored; always reports success.
	    return Result.SUCCESS;
	}

	@Override
	public Result pruneFolderItems(int secondsSinceUpdate) {
	    if ( Z7Logger.isLoggable( Level.FINE ) ) {
	    	Z7Logger.log(Level.FINE, "EasSDSyncContentHandlerImpl", "checkForUpdates - execute sync, reason:" + secondsSinceUpdate);
	    }

        // The elapsed seconds are passed through to requestSync.
        getAccount().getSyncHandler().scheduleSyncForCount( true, secondsSinceUpdate );

        return Result.SUCCESS;
	}
	
	@Override
	public boolean sendChanges(boolean isLate) {
	    if ( Z7Logger.isLoggable( Level.FINE ) ) {
	    	Z7Logger.log(Level.FINE, "EasSDSyncContentHandlerImpl", "sendPendingChanges - execute sync");
	    }	
		
		runSync();
		// The send that was scheduled has run, so the next local change schedules a new one.
		if (getServiceInfo() instanceof MailSyncServiceInfo) {
			((MailSyncServiceInfo) getServiceInfo()).cancel();
		}
		// Always reports false after running the sync pass.
		return false;			
	}


	/**
	 * Process the pending changes and request a sync of the affected folders.
	 */
	private void runSync() {
		// A fresh list per run, so folder syncs queued by an earlier run are not requested again.
		folderUpdates = new LinkedList();
		// Snapshot of the known folders; findFolderById only matches folders in this list.
		remoteFolders = getFolderHandler().getFolders();
		
		// With a null folder, processChanges never touches the commands object, so passing null is
		// allowed here.
		processChanges(null, null);
        // Nothing is requested when no change touched a syncable folder.
        if(!folderUpdates.isEmpty())
        {
            getAccount().getSyncHandler().scheduleListSyncWithFlag(folderUpdates, 0, true);
        }
	}
	
	@Override
    protected SyncChanges fetchChanges(Folder folder) {
        SyncChanges commands = new SyncChanges();
        processChanges(commands, folder);	        
        return commands; 
	}

    private void sendMoveItems(int syncId, int sourceFolderId, int targetFolderId) {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "EasSDSyncContentHandlerImpl", "Folder changed, sending MoveItems EAS request");
        }
        KeyMapper keyMapper = getAccount().getAccountPreferences().getItemCache();
        // Local ids for the item and both folders are mapped to server keys before the MoveItems
        // request is built.
        MoveItemsRequest moveItems = new MoveItemsRequest(keyMapper.getServerKeyForLocalKey(Integer.valueOf(syncId)),
                keyMapper.getServerKeyForLocalKey(Integer.valueOf(sourceFolderId)),
                keyMapper.getServerKeyForLocalKey(Integer.valueOf(targetFolderId)));
        SyncCallback callback = getAccount().getPingController().syncCallback();
        // The request runs through start(), and the callback reports the move result for delivery
        // statistics.
        new EasSimpleTask(getAccount(), new EasMoveItemTask(getAccount().getController(), callback, moveItems, syncId),
                new SyncResultCallback(this)).finishTask();
    }
	
    @Override
    public SyncItemResult processExistingItemChange(Object context,
            SyncItem2 syncItem, SyncMapItem syncItem3) {
        // Update the sync markers as the client is in sync with this change
        syncItem.setLocalChangeCount((short)(syncItem3.getRemoteCounter() + 1));
        syncItem.setRemoteChangeCount(syncItem3.getLocalCounter());
        return super.processExistingItemChange(context, syncItem, syncItem3);
    }

    /**
     * This is called to process the Txlog information, inspect and resolve
     * it into the request to be sent to the server.  It also addresses changes
     * that are rectified locally, such as reparenting.
     *
     * @param commands The SyncChanges request object to be filled out with the
     *                  underlying EAS commands.
     * @param folder The folder to build the commands for, or null to handle
     *               sends and moves.
     */
    private synchronized void processChanges(final SyncChanges commands, Folder folder)
    {
        // Reset on every pass; applyServerChanges resolves them against the next server response
        // and then sets them to null.
        addedIds = new HashSet();
        deletedIds = new HashSet();

        TransactionLog log = getDeliveryLog();

        // Process the change entries
        int currentState = 0;
        // Change position handed to removeChange
        int[] removeIndex = {0};
        {
            // Get a copy of the list so we aren't iterating over it while deleting
            final FeedEntry[] changedItems =
                (FeedEntry[]) log.getLog(
                    (short) currentState).toArray(new FeedEntry[0]);

            // Update types: 1 add, 2 modify, 3 remove
            for (int idx = 0; idx < changedItems.length; idx++)
            {
                // Get this change
                FeedEntry change = changedItems[idx];

                SyncItem2 txlogItem = (SyncItem2) change.getProperty(ContactFields.LOG_ITEM);

                if (txlogItem != null)
                {
                    //Determine the type of change
                    int updateType = txlogItem.getUpdateType();
                    int syncId = txlogItem.getSyncId();

                    //get the sync item
                    SyncMapItem changedItem = null;
                    //modify or add
                    if (updateType == 2 ||
                            updateType == 1)
                    {
                        // pull the local store item
                        changedItem = syncMap.findItem(syncId);
                       
                        // An item that was changed or added and then deleted is dropped from the
                        // log and from change tracking, so it is never sent.
                        if (changedItem == null ||
                                changedItem.isDeleted())
                        {
                            if(Z7Logger.isLoggable(Level.INFO)) {
                                Z7Logger.log(Level.INFO, "EasSDSyncContentHandlerImpl", "Item that was reported as changed / new has already been deleted. Ignoring.");
                            }

                            // remove the item from the txlog
                            log.removeChange( (short) currentState, txlogItem, removeIndex[0] );
                                                              
                            // remove the item from the db change tracking table as it will be lost when we overwrite the txlogItem
                            syncMap.confirmChange(txlogItem.getSyncId(), txlogItem.getLocalChangeCount(), txlogItem.getRemoteChangeCount());

                            continue;
                        }
                    }
                    else if (updateType == 3 && folder == null)
                    {
                        addFolderUpdate(txlogItem.getParentFolderId());
                    }

                    //Determine if we need to refetch the transaction log item
                    SyncItemData data = txlogItem.getItemData();
                    ItemKey[] lid = null;
                    SyncItem[] folderId = null;

                    // Data is fetched again when an add has no flagged data or a modify has no
                    // data at all.
                    if (((updateType == 1)&&(data == null || !data.isFlagSet())) ||
                        ((updateType == 2)&&(data == null)))
                    {
                        lid = localKey(log, currentState, txlogItem, removeIndex[0]);
                        if (lid == null)
                        { 
                            continue;
                        }

                        ItemKey iKey = lid[0];

                        //Job based keys are skipped at this level
                        if (iKey.getType() == 1)
                        { 
                            continue;
                        } 
                        
                        folderId = new SyncItem[1];
                        SyncItemData[] dataHolder = new SyncItemData[1];
                        Result folderResult = syncMap.getItemEntry(txlogItem.getParentFolderId(), folderId);
                        
                        if (!Result.isFailure(folderResult))
                        {
                            folderResult = getDataStore().getItemData(folderId[0], iKey, dataHolder); 
                            data = dataHolder[0];
                        }

                        if (Result.isFailure(folderResult) ||
                                data == null)
                        {
                            //The requested item could not be processed.  Further handling depends on
                            //the returned value.
                            if (!folderResult.equals(Result.NOT_FOUND) && !folderResult.equals(Result.SUCCESS))
                            {
                                if ( Z7Logger.isLoggable( Level.WARNING ) )
                                    Z7Logger.log(Level.WARNING, "EasSDSyncContentHandlerImpl", "Failed to retrieve item data: " + folderResult );

                                continue;
                            }

                            if(!folderResult.equals(Result.SUCCESS)) {
                                if(Z7Logger.isLoggable(Level.FINE)) {                                            
                                    Z7Logger.log(Level.FINE,
                                    "EasSDSyncContentHandlerImpl", "Item that was reported as changed / new was no longer present. Ignoring.");
                                }                                            
                            } else {
                                if (Z7Logger.isLoggable(Level.SEVERE))
                                    Z7Logger.log(Level.SEVERE,
                                    "EasSDSyncContentHandlerImpl", "Missing data for item add, removing from change log");
                            }
                            // Entries that are NOT_FOUND, or that returned SUCCESS with no data,
                            // are removed from both the log and change tracking.
                            log.removeChange( (short) currentState, txlogItem, removeIndex[0] );

                            // remove it from the db change tracking table
                            syncMap.confirmChange(txlogItem.getSyncId(), txlogItem.getLocalChangeCount(), txlogItem.getRemoteChangeCount());

                            folderResult = Result.SUCCESS;
                            continue;
                        }
                        
                        //Create a copy with the retrieved data
                        txlogItem = new SyncItem2( (FeedEntry) txlogItem.clone() );
                        txlogItem.setItemData(data);
                    }

                    // Wrap the item data as a mail message
                    final Mail message = new Mail(txlogItem.getItemData());

                    // Per-folder pass: only entries whose parent folder matches the requested
                    // folder become commands. Adds never do, because they go out through the send
                    // path.
                    if ( folder != null )
                    {
                        String serverKey = requestBuilder.getCodePage().getServerKeyForLocalKey(txlogItem.getParentFolderId());
    
                        if (folder.getServerId().equals(serverKey))
                        {
                            // Modified ids are gathered in addedIds and later resolved as update
                            // type 2.
                            if (updateType == 2)
                            {
                                EmailMessage add = requestBuilder.createEmailMessage(message, txlogItem.getSyncId(), txlogItem.getParentFolderId());
                                
                                if ( Z7Logger.isLoggable( Level.FINE ) )
                                    Z7Logger.log(Level.FINE, "EasSDSyncContentHandlerImpl", "Add email change: " + add.getDate() );
                                
                                commands.addUpdatedItem(add);
                                addedIds.add(new Integer(txlogItem.getSyncId()));
                            }
                            else if (updateType == 3)
                            {
                                // A delete is sent by server key; the local key mapping is dropped
                                // only after the server confirms it in resolveItems.
                                commands.addDeletedItem( new EmailMessage(requestBuilder.getCodePage().getServerKeyForLocalKey(txlogItem.getSyncId()) ) );

                                deletedIds.add(new Integer(txlogItem.getSyncId()));

                            }
                        }
                        continue;
                    }

                    // Create and add the resolved change to the change descriptor for the
                    // sync request that will take place.
                    if (updateType == 1)
                    {
                        // An id already in sendingIds is skipped, but its log entry is kept;
                        // removeSentId or clearSentIds must release it before it can be sent
                        // again.
                        if(sendingIds.contains(txlogItem.getSyncId())) {
                            // this email is already in the process of being sent
                            if(Z7Logger.isLoggable(Level.INFO)) {
                                Z7Logger.log(Level.INFO, "EasSDSyncContentHandlerImpl", 
                                    "The TxLog item with id=" + txlogItem.getSyncId() + " is already being sent. Ignoring...");
                            }
                        } else {
                            // lid and folderId are only filled when the refetch branch above
                            // ran for this entry; otherwise they are looked up here.
                            if (lid == null)
                            {
                                lid = localKey(log, currentState, txlogItem, removeIndex[0]);
                                folderId = new SyncItem[1];
                                if (lid == null || Result.isFailure(syncMap.getItemEntry(txlogItem.getParentFolderId(), folderId)))
                                {
                                    continue;
                                }
                            }

                            //Generate email add  
                            EmailMessage add = requestBuilder.toEmailMessage(message, txlogItem.getSyncId(), txlogItem.getParentFolderId());

                            int emailId = ((SyncItemIdentifier)lid[0]).getIntId();
                            try
                            {
                                AttachmentLoader.loadAttachments(add, account.getContext(), emailId);
                            }
                            catch (IOException e)
                            {
                                // Not sent without its attachment; the entry stays in the log.
                                if ( Z7Logger.isLoggable( Level.WARNING ) )
                                    Z7Logger.log(Level.WARNING, "EasSDSyncContentHandlerImpl", "Failed to load attachments: " + e );

                                continue;
                            }

                            // A non-zero action type means the add refers to an original message;
                            // quoted text is added only when that original has a sender address.
                            if (add.getActionType() != 0)
                            {
                                //Look up the original message
                                Mail original = requestBuilder.findParentMail(message);

                                if ( original != null && 
                                      original.getSender() != null && 
                                      original.getSender().getAddress() != null )
                                {
                                    //Add the quoted text of the original message
                                    add.setQuotedText(requestBuilder.createEmailMessage(original).buildQuotedReply());
                                }                                    
                            }

                            //Look up folder to send email through
                            int sendFolderId = ((FolderIdentifier)folderId[0]).getLocalId();

                            addFolderUpdate(5);
                            
                            // Track the fact that we're sending this message
                            sendingIds.add(txlogItem.getSyncId());
                            
                            // queue up the Send request
                            getAccount().getSyncHandler().scheduleEmailSend( sendFolderId, emailId, add, txlogItem.getSyncId() );
                        }
                    }
                    else if(updateType == 2)
                    {
                        // changedItem is never null here, because modify entries with a missing or
                        // deleted store item were skipped above. A different parent means the item
                        // moved, so both folders are synced and a MoveItems request is sent.
                        if(txlogItem.getParentFolderId() != changedItem.getFolderId())
                        {
                            //Mark both the source and target directories
                            addFolderUpdate(changedItem.getFolderId());
                            addFolderUpdate(txlogItem.getParentFolderId());

                            //Send a move item command
                            sendMoveItems(txlogItem.getSyncId(), changedItem.getFolderId(), txlogItem.getParentFolderId());
                        }
                        else
                        {
                            addFolderUpdate(changedItem.getFolderId());
                        }
                    }
                }
                else
                {
                    // A null item ends the pass, and the remaining entries wait for the next one.
                    if (log.hasChangeState( (short) currentState, 1))
                        Log.e( "EasSDSyncContentHandlerImpl",
                            "ERROR: getFirstChange returned null for the first item in a SYNC_STATE_PENDING yet we had items in a pending state.  This is a critical issue and needs immediate attention" );
                    break;
                }
            }
        }
    }
	
	/**
	 * Remove an id from the set of send ids.
	 */
    /**
     * The log entry's local key, or null when none is mapped: without it the entry cannot be
     * resolved, so it is removed from the log and not retried.
     */
    private ItemKey[] localKey(TransactionLog log, int state, SyncItem2 txlogItem, int removeIndex) {
        ItemKey[] lid = new ItemKey[1];
        if (!Result.isFailure(syncMap.getItemKey(txlogItem.getSyncId(), lid))) {
            return lid;
        }
        if (Z7Logger.isLoggable(Level.SEVERE))
            Z7Logger.log(Level.SEVERE,
            "EasSDSyncContentHandlerImpl", "Missing local id map for item add, removing from change log");
        log.removeChange( (short) state, txlogItem, removeIndex);
        return null;
    }

	public void removeSentId(int id) {
	    // The int is boxed to an Integer, which matches the boxed ids added in processChanges.
	    sendingIds.remove(id);
	}
	
	/**
	 * Clear the set of send ids.
	 */
	public void clearSentIds() {
	    sendingIds.clear();
	}
	
    /**
     * Despite its name, the argument is a local folder id. Folders are de-duplicated by server id,
     * and only syncable folders from the remoteFolders snapshot are queued.
     */
    private void addFolderUpdate(int type) {
        String serverKey = requestBuilder.getCodePage().getServerKeyForLocalKey(type);
        // A folder with no server key is skipped.
        if(serverKey == null) {
            // folder id already deleted in the db
            return;
        }
        
        Iterator i = folderUpdates.iterator();
        boolean found = false;
        while (i.hasNext()) {
            Folder folder = (Folder) i.next();
            if (folder.getServerId().equals(serverKey)) {
                found = true;
                break;
            }
        }

        if (!found)
        {
            Folder folder = findFolderById(serverKey);
            if (folder != null && folder.isSyncable())
                folderUpdates.add(folder);
        }
    }

	
	@Override
	public void applyChange(Folder folder, SyncResponse response)
	{
        // Server responses to the commands sent are resolved first, while addedIds and deletedIds
        // still hold this request's ids.
        applyServerChanges(response.getChanges());

        SyncChanges changes = response.getCollection();

		//Update the sync key
		itemMap.putKeyValue(folder.getServerId(), response.getSyncKey());

		if (changes != null)
		{
		    requestBuilder.applyChanges(changes);
		    getAccount().getSession().getTaskScheduler().notifyNewSync(getAccount(), 256);		    
		}
		
		reportResults(response);

	}
	
    private void reportResults(SyncResponse response) {
        EmailReportHelper s = getAccount().getReporter().getEmailHelper();

        // Every updated item in the first collection is reported as sent OK, whatever its status.
        for (final Iterator i = response.getFirstCollection().getUpdatedItems().iterator(); i.hasNext();)
        {
            final EmailMessage message = (EmailMessage) i.next();
            s.reportEmailSent(TransferResult.OK, message.getBodySize());
        }
    }

	private synchronized void applyServerChanges(SyncResponses responses)
	{
	    Iterator i = responses.getAdds().iterator();
	    Set changeIds = new HashSet();
	    
        while(i.hasNext()) {
            TextNode add = (TextNode) i.next();
            // Status ONE stores the server-to-local key mapping and clears the add from the log.
            // The text must be a decimal id, otherwise new Integer throws NumberFormatException.
            if ( ONE.equals(add.getStatus()) )
            {
                Integer localId = new Integer( add.getText() );
                requestBuilder.getCodePage().storeKeyMapping(add.getServerId(), localId, null);
                
                removeItem((short) 1, localId.intValue());
                Log.d("EasSDSyncContentHandlerImpl", "Item (localId:'" + add.getText() + "'; serverId:'" + add.getServerId() + "') added to server");                
            }
            else if ( SIX.equals(add.getStatus()) )
            {
                // the add failed, so drop the item from the change log
                removeItem((short) 1, Integer.parseInt(add.getText()));

                if ( Z7Logger.isLoggable( Level.SEVERE ) ) {
                    Z7Logger.log( Level.SEVERE, "EasSDSyncContentHandlerImpl", "Add failed for malformed item (localId:'" + add.getText() + "'" );
                }                            
                
            }
            else
            {
                if ( Z7Logger.isLoggable( Level.SEVERE ) ) {
                    Z7Logger.log( Level.SEVERE, "EasSDSyncContentHandlerImpl", "Add failed for item (localId:'" + add.getText() + "'" );
                }
            }
        }

        i = responses.getChanges().iterator();
        
        while (i.hasNext())
        {
        	SimplePropertyNode change = (SimplePropertyNode) i.next();
            if ( ONE.equals(change.getStatus()) )
            {
                if(Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log( Level.FINE, "EasSDSyncContentHandlerImpl", "Item (serverId:'" + change.getServerId() + "') updated to server" );
                }                    
            }
            else
            {
                if ( Z7Logger.isLoggable( Level.SEVERE ) ) {
                    Z7Logger.log( Level.SEVERE, "EasSDSyncContentHandlerImpl", "Change failed for item (serverId:'" + change.getServerId() + "'" );
                }
                // SIX and SEVEN are not added to changeIds, so resolveItems clears those entries
                // like successes. Any other failure status keeps its entry in the log.
                if ( SIX.equals(change.getStatus()) )
                {
                    if ( Z7Logger.isLoggable( Level.SEVERE ) ) {
                        Z7Logger.log( Level.SEVERE, "EasSDSyncContentHandlerImpl", "Change failed for malformed item (serverId:'" + change.getServerId() + "'" );
                    }
                }
                else if ( SEVEN.equals(change.getStatus()) )
                {
                    if ( Z7Logger.isLoggable( Level.SEVERE ) ) {
                        Z7Logger.log( Level.SEVERE, "EasSDSyncContentHandlerImpl", "Conflict for item (serverId:'" + change.getServerId() + "'" );
                    }
                }
                else
                {
                    changeIds.add(requestBuilder.getCodePage().getLocalKeyForServerKey(change.getServerId()));
                }
            }
        }
        
        resolveItems((short) 2, addedIds, changeIds );
        // Set to null so a later response without a new pass cannot resolve the same ids twice;
        // resolveItems returns on null.
        addedIds = null;
        
        i = responses.getDeletions().iterator();
        Set deleteIds = new HashSet();
        
        while (i.hasNext())
        {
        	PropertyNode deletion = (PropertyNode) i.next();

            if ( ONE.equals(deletion.getStatus()) )
            {
                //Item successfully deleted
                if(Z7Logger.isLoggable(Level.FINE)) {            
                    Z7Logger.log( Level.FINE, "EasSDSyncContentHandlerImpl", "Item (serverId:'" + deletion.getServerId() + "') deleted from server" );
                }
            }
            else
            {
                // Any status other than ONE keeps the delete in the log and reports it as failed.
                deleteIds.add( requestBuilder.getCodePage().getLocalKeyForServerKey( deletion.getServerId() ) );
                if ( Z7Logger.isLoggable( Level.SEVERE ) ) {
                    Z7Logger.log( Level.SEVERE, "EasSDSyncContentHandlerImpl", "Deletion failed for item (serverId:'" + deletion.getServerId() + "'" );
                }
            }
        }
        
        resolveItems((short) 3, deletedIds, deleteIds);
        deletedIds = null;
        
        // Saved once, after adds, changes and deletions have all been resolved.
        getDeliveryLog().save();
        
        return;
	}

    /**
     * This is called to resolve the change or delete operation, checking the
     * response state before either (a) cleaning up the transaction log and
     * database if the item was processed or (b) leaving the entry in place if
     * unexpected response status were received.
     *
     * @param updateType  The update type (2 for changes, 3 for deletions)
     *                     to resolve.
     * @param localIds  A set of ids belonging to items that were changed or
     *                  deleted.
     * @param errorIds  The ids of items that failed, accumulated from the
     *                  logic to handle this part of the response.
     */
    private void resolveItems(
        short updateType, Set localIds, Set errorIds)
    {
        // Returns early when nothing was sent for this update type.
        if (localIds == null || localIds.size() == 0)
            return;

        TransactionLog log = getDeliveryLog();
        // Looped over as a copy, since matching entries are removed from the live log.
        FeedEntry[] changedItems = (FeedEntry[]) log.getOrCreateLog(
                (short) 0).toArray(new FeedEntry[0]);

        for (int k = 0; k < changedItems.length; k++)
        {
            // Get this change
            FeedEntry change = changedItems[k];

            SyncItem2 txlogItem = (SyncItem2) change.getProperty(ContactFields.LOG_ITEM);

            if (updateType == txlogItem.getUpdateType() &&
                localIds.contains(txlogItem.getSyncId()))
            {
                // A success removes the entry and its tracking row. For deletes it also reports OK
                // and drops the key mapping.
                if (!errorIds.contains(txlogItem.getSyncId()))
                {
                    //Item successfully updated
                    log.getOrCreateLog((short) 0).remove(change);

                    // remove it from the db change tracking table
                    syncMap.confirmChange(txlogItem.getSyncId(), txlogItem.getLocalChangeCount(), txlogItem.getRemoteChangeCount());

                    if (updateType == 3)
                    {
                        reportItem(TransferResult.OK, txlogItem);
                        requestBuilder.getCodePage().deleteByLocalKey(txlogItem.getSyncId());
                    }
                }
                else
                {
                    if (updateType == 3)
                        reportItem(TransferResult.FAIL, txlogItem);
                }
            }
        }
    }
    
	private void reportItem(TransferResult result, SyncItem2 item)
	{
	    EmailReportHelper s = getAccount().getReporter().getEmailHelper();
	    s.reportEmailDelete(result);

	}


    /**
     * Only the first entry matching both id and update type is removed.
     */
    public synchronized void removeItem(short updateType, int syncId) {
        TransactionLog log = getDeliveryLog();
        FeedEntry[] changedItems =
                (FeedEntry[]) log.getOrCreateLog( (short) 0 ).
                toArray(new FeedEntry[0]);

        for (int k = 0; k < changedItems.length; k++) {
            // Get this change
            SyncItem2 syncItem = (SyncItem2) changedItems[k].getProperty(ContactFields.LOG_ITEM);
            if (syncItem.getSyncId() == syncId && syncItem.getUpdateType() == updateType) {
                log.getOrCreateLog((short) 0).
                        remove(changedItems[k]);
                // remove it from the db change tracking table
                syncMap.confirmChange(syncItem.getSyncId(), syncItem.getLocalChangeCount(), syncItem.getRemoteChangeCount());
                return;
            }
        }
    }
    
    @Override
    protected boolean handleItemFailure(SyncItem2 txlogItem, Result folderResult) {
        // Always reports failures as handled.
        return true;
    }    
    
    
	@Override
	public SyncProperties getStore()
	{
		AccountPreferences preferences = getAccount().getAccountPreferences();
		SyncProperties properties = preferences.getTruncationSettings();
		
		// Until the one-day sync is done, only one day is fetched. After that, a window above 30
		// days widens to 120: 60 becomes 120, while 30 stays 30.
		if (!preferences.isOneDaySyncDone())
		    properties.setFilteredDays(1);
		else if (properties.getFilteredDays() > 30)
		    properties.setFilteredDays(120);
		
		return properties;
	}

	private FolderSerializer getFolderHandler()
	{
		return getAccount().getAccountPreferences().getFolderStore();
	}


	private Folder findFolderById(String serverId)
	{
		if (remoteFolders != null)
		{
			Iterator i = remoteFolders.iterator();
	
			while (i.hasNext())
			{
				Folder it = (Folder) i.next();
	
				if (it.getServerId().equals(serverId))
					return it;
			}
		}

		return null;
	}
	
	@Override
	public String getFolderServerId(Folder folder) {
	    // The value is looked up by folder server id, and applyChange stores the response sync key
	    // under that same key.
	    return itemMap.getKeyOrDefault(folder.getServerId());
	}
	
	@Override
	public synchronized Result startSync() {
	    // The base sync starts first, then a sync request is queued. The base result is returned
	    // either way.
	    Result result = super.startSync();
	    getAccount().getSyncHandler().scheduleFolderSync( true, null, 1 );
	    return result;
	}

}
