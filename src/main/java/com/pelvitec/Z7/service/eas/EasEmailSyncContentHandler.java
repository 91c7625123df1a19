package com.pelvitec.Z7.service.eas;
import com.pelvitec.sync.SyncItem;

import android.util.Log;

import com.pelvitec.Z7.service.eas.entity.AttachmentUtils;
import com.pelvitec.Z7.service.eas.entity.EmailDAO;
import com.pelvitec.Z7.service.eas.entity.FolderSerializer;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.eas.keymap.KeyStore;
import com.pelvitec.Z7.service.eas.task.EasMoveItemTask;
import com.pelvitec.Z7.service.eas.task.IZ7TaskResultListener;
import com.pelvitec.Z7.service.eas.task.Z7SimpleEasTask;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.EmailReportHelper;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.eas.protocol.entity.AddResponse;
import com.pelvitec.eas.protocol.entity.BaseCommandResponse;
import com.pelvitec.eas.protocol.entity.ChangeResponse;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.MoveItemDTO;
import com.pelvitec.eas.protocol.entity.Responses;
import com.pelvitec.eas.protocol.sync.SyncProperties;
import com.pelvitec.eas.service.response.IEasMoveItemsResponseHandler;
import com.pelvitec.eas.util.TempFile;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Mail;
import com.pelvitec.sync.Z7MailFolderIdentifier;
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

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Sync content handler that processes email through the EAS sync protocol.
 */
public class EasEmailSyncContentHandler extends EasSDSyncContentHandlerImpl {
	public static final String TAG = "EasSDSyncContentHandlerImpl";

	private Set<Integer> mChanges;

	private Set<Integer> mDeletions;

	/**
	 * This set is synchronized because the unmarkProcessingAdds methods are not synchronized on
	 * the handler.
	 */
	private Set<Integer> mAdds = Collections.synchronizedSet(new HashSet<Integer>());

	private ClientContext mContext;

	private List<Folder> mFoldersWhichHaveChanges;

	private EmailDAO mEmailMapper;

	private KeyStore mSyncKeyMapper;

	private List<Folder> mAllFolders;

	/**
	 * Instantiates a new EAS sync content handler for email.
	 * 
	 * @param easAccount
	 *            the user account
	 * @param context
	 *            the client's context
	 * @param handlerType
	 *            the type of this content handler
	 * @param txMapStore
	 *            the transactional data store for the required data type
	 * @param dataStore
	 *            the data store service that stores items in the eas account
	 * @param serviceInfo
	 *            the information about the sync service
	 * @param txLog
	 *            the transaction log used to monitor local changes
	 * @param keepData
	 *            the keep-data flag passed to the base handler
	 */
	public EasEmailSyncContentHandler(
			EASAccount easAccount,
			ClientContext context, short handlerType,
			Z7TransactionalStore txMapStore,
			Z7ClientSyncDataStore dataStore,
			Z7SyncServiceInfo serviceInfo,
			Z7SyncTxLog txLog, boolean keepData) {
		super(easAccount, context, handlerType, txMapStore, dataStore, serviceInfo, txLog, keepData);

		mContext = context;
		mEmailMapper = new EmailDAO(easAccount);
		mSyncKeyMapper = easAccount.getEasAccountPreferences().getSyncKeyMapper();

		// Temporary files for this handler go into the application's cache directory.
		TempFile.setTempDirectory(mContext.getContext().getCacheDir());
	}

	/**
	 * Ignored; local changes are taken from the transaction log instead.
	 */
	@Override
	public Result processData(Object item, byte[] data, int len, SDTask task) {
		if (Z7Logger.isLoggable(Level.FINE)) 
			Z7Logger.log(Level.FINE, TAG, "processData - ignored");
		return Result.Z7_OK;
	}

	/**
	 * Schedules an EAS folder sync instead of the SD update check.
	 */
	@Override
	public Result checkForUpdates(final int reason) {
		if (Z7Logger.isLoggable(Level.FINE)) 
			Z7Logger.log(Level.FINE, TAG, "checkForUpdates - execute sync, reason:" + reason);
		getAccount().getEasEventHandler().scheduleFolderSync(true, reason);
		return Result.Z7_OK;
	}

	/**
	 * Runs an EAS upload sync for the pending changes.
	 */
	@Override
	public boolean sendPendingChanges(boolean fastMode)
	{
		if (Z7Logger.isLoggable(Level.FINE)) 
			Z7Logger.log(Level.FINE, TAG, "sendPendingChanges - execute sync");

		executeUploadSync();
		// This always returns false; the work is handed to the scheduled syncs.
		return false;
	}

	/**
	 * Execute upload sync for all folders with not empty txlogs
	 */
	private void executeUploadSync() {
		// The list is rebuilt on each upload sync, and mAllFolders is reloaded so getFolder sees
		// the stored folders.
		mFoldersWhichHaveChanges = new LinkedList<Folder>();
		mAllFolders = getFolderSerializer().restore();

		// -- prepare set of folders that have some local changes (use Txlog)
		// -- handle item adds
		checkPendingChanges(null, null);
		
		if (!mFoldersWhichHaveChanges.isEmpty()) {
			// A sync is scheduled only when at least one syncable folder has local changes.
			getAccount().getEasEventHandler().scheduleSync(mFoldersWhichHaveChanges, 0, /* doUploadOnly */ true);
		}
	}

	/**
	 * Gets the pending local changes and deletions for the given folder.
	 * 
	 * @see com.pelvitec.Z7.service.eas.EasSDSyncContentHandlerImpl#doGetLocalChanges(com.pelvitec.eas.protocol.entity.Folder)
	 * @return ExchangeSyncContent, the object that contains changes that shall be sent to the server
	 *         for the parameter folder
	 */
	@Override
	public ExchangeSyncContent<EmailMessage> doGetLocalChanges(Folder folder) {
		ExchangeSyncContent<EmailMessage> result = new ExchangeSyncContent<EmailMessage>();
		checkPendingChanges(result, folder);
		
		return result;
	}

	/**
	 * Handle item move. Send MoveItems request to the EAS server to move the item
	 *
	 * @param itemId the id of the item to move
	 * @param oldFolderId the id of the initial / source folder that contained the item
	 * @param newFolderId the id of the current / target folder that contains the item
	 */	private void handleItemMove(int itemId, int oldFolderId, int newFolderId) {
		// Only the move is reported here. The log entry for the change is handled by the normal
		// sync response.
		if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "Folder changed, sending MoveItems EAS request");

		KeyMapper keyMapper = getAccount().getEasAccountPreferences().getKeyMapper();
		
		MoveItemDTO dto = new MoveItemDTO(keyMapper.getServerKey(itemId),
				keyMapper.getServerKey(oldFolderId), keyMapper.getServerKey(newFolderId));

		IEasMoveItemsResponseHandler responseHandler = getAccount().getResponseHandlerFactory().createMoveItemsResponseHandler();
		Z7SimpleEasTask task = new Z7SimpleEasTask(getAccount(), new EasMoveItemTask(getAccount().getActiveSyncService(), responseHandler, dto, itemId),
				new IZ7TaskResultListener()
		{

			@Override
			public void taskFailed() {
				getAccount().getReportFactory().createEmailReport().reportEmailMove(TransferResult.FAIL);
			}

			@Override
			public void taskCompleted() {
				getAccount().getReportFactory().createEmailReport().reportEmailMove(TransferResult.OK);
			}
		});
		task.submit();
	}

	/**
	 * Gets the key mapper of the account.
	 */
	public KeyMapper getKeyMapper() {
		return getAccount().getEasAccountPreferences().getKeyMapper();
	}

	/**
	 * Detected remote change (made on the device). Will be sent back to the server
	 * in the next upload sync.
	 */
	@Override
	public SyncItemResult processReceivedItemChangeForExistingItem(
			Object anonymous, SyncItem2 syncItem, Z7SyncMapItem existingMapping)
					{
		// The counts are swapped into the item: local becomes existing remote + 1 and remote
		// becomes existing local. For example, existing local=3, remote=5 gives item local=6,
		// remote=3.
		syncItem.setLocalChangeCount( (short)(existingMapping.getRemoteChangeCount() + 1));
		syncItem.setRemoteChangeCount(existingMapping.getLocalChangeCount());

		return super.processReceivedItemChangeForExistingItem(anonymous, syncItem, existingMapping);
					}

	/**
	 * Check the transaction log for the account.
	 * @param result the content to fill with changes and deletions (used when a folder is given)
	 * 
	 * @param folderWhichShallBeSynced the folder which shall be synced (null if current folder is not 
	 * relevant - for example the sync is for all folders)
	 * There are 3 different types of changes:
	 * 1. adds - scheduled for sending when no folder is given, and added to mAdds to avoid processing twice;
	 * 			the drafts folder is added to mFoldersWhichHaveChanges;
	 * 2. modifications - added to result for the given folder; otherwise their folders are added to
	 *          mFoldersWhichHaveChanges and moves are sent as MoveItems requests
	 * 3. deletions - added to result for the given folder; otherwise their folder is added to mFoldersWhichHaveChanges
	 */
	private synchronized void checkPendingChanges(ExchangeSyncContent<EmailMessage> result, Folder folderWhichShallBeSynced) {

		// Create sets to hold items that were sent
		mChanges = new HashSet<Integer>();
		mDeletions = new HashSet<Integer>();

		Z7SyncTxLog txLog = getTxLog();

		// i[0] is never changed here, so every removeChange call in this method gets index 0.
		int[] i = {0};
		// This loops over an array copy, so removeChange calls inside the loop don't disturb the
		// iteration.
		FeedEntry x[] = txLog.getAllChanges((short) 0).toArray(new FeedEntry[]{});
		for (FeedEntry intArrayMap : x) {
			SyncItem2 item = (SyncItem2) intArrayMap.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
			// A null item ends the whole pass; entries after it are not looked at until the next
			// call.
			if (item == null) {
				if (txLog.hasChanges((short) 0, 1))
				{
					Log.e(TAG, "ERROR: getFirstChange returned null for the first item in a SYNC_STATE_PENDING yet we had items in a pending state.  This is a critical issue and needs immediate attention");
				}
				break;
			}

			Z7SyncMapItem mapItem = null; 

			switch (item.getUpdateType()){
			// Cases 1 and 2 deliberately fall through into case 3 once the sync map check passes.
			// mapItem is therefore set and non-null for adds and changes, and stays null for
			// deletions.
			case 1:
			case 2:
				// skip adds & changes of items that no longer exist in the sync map
				mapItem = m_syncMap.getItem(item.getId());
				if ((mapItem == null) || mapItem.isDeleted()) {
					// Changes have already been deleted/Item no longer exists
					if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "Item that was reported as changed / new has already been deleted. Ignoring.");
					txLog.removeChange((short) 0, item, i[0]);
					m_syncMap.removePendingChange(item.getId(), item.getLocalChangeCount(), item.getRemoteChangeCount());
					continue;
				}
			case 3:
			default: {
				// In an upload sync a deletion only marks its folder. The branches below do
				// nothing more for update type 3.
				if (item.getUpdateType() == 3 && folderWhichShallBeSynced == null) {
					// upload sync: only remember the folder of the deleted item
					addFolderWhichHasChanges(item.getParentFolderId());
				}

				ItemKey nativeId[] = null;
				SyncItem nativeFolderId[] = null;
				Result lastError = null;
				SyncItemData itemData = item.getItemData();

				// An add needs a complete object, while a change only needs some item data.
				// Otherwise the data is reloaded from the data store.
				if ( (item.getUpdateType() == 1 && (itemData == null || !itemData.isCompleteObject())) ||
						(item.getUpdateType() == 2 && itemData == null) )
				{
					// get item data from TxLog
					// if not available, read it from data source

					nativeId = new ItemKey[1];
					// Without a native id the entry is dropped from the log, and the pending
					// change in the sync map is not removed here.
					if (Result.Z7_FAILED(m_syncMap.getNativeIdFromSyncId(item.getId(), nativeId))) {
						if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Missing local id map for item add, removing from change log");
						txLog.removeChange((short) 0, item, i[0]);
						continue;
					}

					// Entries of data type 1 are skipped but left in the log.
					if (nativeId[0].getDataType() == 1){
						continue;
					}

					nativeFolderId = new SyncItem[1];
					SyncItemData itemData_[] = new SyncItemData[1];
					Result res = m_syncMap.getNativeFolderIdFromSyncFolderId(item.getParentFolderId(), nativeFolderId);
					if (!Result.Z7_FAILED(res)) {
						res = getDataStore().getItem(nativeFolderId[0], nativeId[0], itemData_);
						itemData = itemData_[0];
					}
					if (Result.Z7_FAILED(res) || itemData == null) {
						// got an error
						if (!res.equals(Result.Z7_E_NOT_FOUND) && !res.equals(Result.Z7_OK))
						{
							if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, TAG, "Failed to retrieve item data: " + res);
							// This break leaves the switch, not the loop: on any other read error
							// the entry stays in the log to be retried on a later pass, and the
							// loop moves on to the next entry.
							break;
						}
						else if (res.equals(Result.Z7_OK))
						{
							if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Missing data for item add, removing from change log");
						}
						else {
							if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "Item that was reported as changed / new was no longer present. Ignoring.");
						}
						txLog.removeChange((short) 0, item, i[0]);
						m_syncMap.removePendingChange(item.getId(), item.getLocalChangeCount(),  item.getRemoteChangeCount());
						lastError = Result.Z7_OK;

						continue;

					}
					// did not have enough data, take the data from the data store

					// Since the original cannot be modified, clone the structure.
					item = new SyncItem2((FeedEntry) item.clone());
					item.setItemData(itemData);
				}

				Mail changedItem = new Mail(item.getItemData());
				if (folderWhichShallBeSynced != null)  {
					// Only entries whose parent folder maps to this folder's server id are added
					// to result. Entries of other folders are left untouched for their own sync.
					if (folderWhichShallBeSynced.getServerId().equals(mEmailMapper.getKeyMapper().getServerKey(item.getParentFolderId()))) {
						if (item.getUpdateType() == 2) {
							EmailMessage change = mEmailMapper.convertUpdatedToEas(changedItem, item.getId(), item.getParentFolderId());
							if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "Add email change: " + change.getServerId());
							result.addUpdate(change);
							// The ids sent are recorded so handleResponses removes only the log
							// entries that were actually in this request.
							mChanges.add(new Integer(item.getId()));
						}
						else if (item.getUpdateType() == 3) {
							EmailMessage deletion = new EmailMessage(mEmailMapper.getKeyMapper().getServerKey(item.getId()));
							result.addDeleted(deletion);
							mDeletions.add(new Integer(item.getId()));
						}
					}
				} else {
					// the folderWhichShallBeSynced is null; the execution is from upload sync 
					if (item.getUpdateType() == 1) {
						// mAdds stops the same add from being scheduled twice across upload syncs
						// until unmarkProcessingAdds clears it. The id is added before
						// scheduleEmailSend is called.
						if (!mAdds.contains(item.getId())) {
							if (nativeId == null) {
								nativeId = new ItemKey[1];
								if (Result.Z7_FAILED(m_syncMap.getNativeIdFromSyncId(item.getId(), nativeId))) {
									if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Missing local id map for item add, removing from change log");
									txLog.removeChange((short) 0, item, i[0]);
									continue;
								}
								nativeFolderId = new SyncItem[1];
								if (Result.Z7_FAILED(m_syncMap.getNativeFolderIdFromSyncFolderId(item.getParentFolderId(), nativeFolderId))) {
									if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, TAG, "Failed to retrieve native folder id for item add");
									break;
								}
							}
							EmailMessage zDto = mEmailMapper.convertToEas(changedItem, item.getId(), item.getParentFolderId());
							int intId = ((SDSyncItemIdentifier) nativeId[0]).getIntId();
							try {
								AttachmentUtils.setAttachmentsContent(zDto, mContext.getContext(), intId);
							} catch (IOException e) {
								// Not sent without its attachment; the entry stays in the log.
								if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, TAG, "Failed to load attachments: " + e);
								continue;
							}

							// set the original email header if needed
							if (zDto.getActionType() != 0) {
								Mail originalMail = mEmailMapper.getZ7OriginalMail(changedItem);
								if (originalMail != null
										&& originalMail.getSender() != null
										&& originalMail.getSender().getAddress() != null) {
									EmailMessage originalMessage = mEmailMapper.convertToEas(originalMail);
									String header = originalMessage.getReplyHeader();
									zDto.setOriginalMessageHeader(header);
									
								}
							}
							
							// schedule the add to be sent
							int folderIntId = ((Z7MailFolderIdentifier)nativeFolderId[0]).getId();
							addFolderWhichHasChanges(5);
							// to avoid handling the add more times
							mAdds.add(item.getId());

							getAccount().getEasEventHandler().scheduleEmailSend(folderIntId, intId, zDto, item.getId());
						} else {
							if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "The TxLog item with id=" + item.getId() + " is already being sent. Ignoring...");
						}
					} else {
						// modified: just remember that some folder has changes
						// (no matter what kind of change, item details are read and subsequently sent at
						// EAS sync time)
						if (item.getUpdateType() == 2) {
							// A parent folder that differs from the sync map's means a move. Both
							// folders are marked, and a separate MoveItems request is sent.
							if (item.getParentFolderId() != mapItem.getParentFolderId()) {
								// the item was moved
								addFolderWhichHasChanges(mapItem.getParentFolderId());
								addFolderWhichHasChanges(item.getParentFolderId());

								handleItemMove(item.getId(), mapItem.getParentFolderId(), item.getParentFolderId());
							} else {
								// the item was modified; cache the folderId to send changes
								addFolderWhichHasChanges(mapItem.getParentFolderId());
							}
						}
					}
				}
			}
			}
		}
	}

	/**
	 * Removes the mark that the add of the given item is being sent.
	 */
	public void unmarkProcessingAdds(int itemId) {
		mAdds.remove(itemId);
	}

	/**
	 * Removes the marks of all adds being sent.
	 */
	public void unmarkProcessingAdds() {
		mAdds.clear();		
	}

	/** Adds the folder to the list of folders in which there were changes to be sent to the server,
	 * in folders which have changes it is searched items which have changes, then the
	 * changes are sent 
	 * @param folderId
	 */
	private void addFolderWhichHasChanges(int folderId) {
		// A folder is skipped if it has no server key, is not in mAllFolders, or is not syncable.
		// Duplicates are detected by server id.
		String serverKey = mEmailMapper.getKeyMapper().getServerKey(folderId);
		if (serverKey == null)
			return;

		boolean inList = false;
		for (Iterator<Folder> it = mFoldersWhichHaveChanges.iterator(); it.hasNext();) {
			if (it.next().getServerId().equals(serverKey)) {
				inList = true;
				break;
			}
		}

		if (!inList) {
			Folder folder = getFolder(serverKey);
			if (folder == null)
				return;
			if (folder.isSyncable())
				mFoldersWhichHaveChanges.add(folder);
		}			
	}

	/**
	 * Handle a sync response.
	 *
	 * @param folder the folder that was sync-ed with the EasSyncResponse response 
	 * @param response the sync response that is to be handled
	 */
	@Override
	public void handleSyncResponse(Folder folder, EasSyncResponse response) {

		// -- handle responses sent by the server to the sync command
		handleResponses(response.getResponses());

		// -- add the remote changes to the cache
		ExchangeSyncContent<EmailMessage> commands = response.getCommands();

		// set the sync key here - also for the empty commands
		mSyncKeyMapper.putSyncKey(folder.getServerId(), response.getSyncKey());	

		// Null commands still have their sync key stored above; only the save and the scheduler
		// notification are skipped.
		if (commands != null) {
			mEmailMapper.saveContentToZ7(commands);
			getAccount().getServiceContext().getScheduler().notifyNewSync(getAccount(), 256);
		}

		// -- report successful changes
		reportResponseItems(response);
	}

	/** get the items that were sent in the sync response, and signal
	 * to reports to save timestamps
	 * 
	 * @param rawResponse
	 */
	private void reportResponseItems(EasSyncResponse<EmailMessage> rawResponse) {
		EmailReportHelper emailReport = getAccount().getReportFactory().createEmailReport();		
		for (EmailMessage inner: rawResponse.getSentLocalChanges().getChanged()){
			emailReport.reportUpdated(TransferResult.OK, inner.isReadFlag()); // TODO constant for read flag needed
		}
	}

	/**
	 * Handle response.
	 *
	 * @param responses the responses
	 */
	private synchronized void handleResponses(Responses responses) {

		// Handle adds received from the sync response

		for (AddResponse add : responses.getAdds()) {

			// Success maps the server id to the local id before the add entry is dropped. A
			// malformed item is dropped without a mapping. Any other status keeps the entry so the
			// add can be retried.
			if (STATUS_SUCCESS.equals(add.getStatus())) {
				Integer localId = new Integer(add.getLocalId());
				mEmailMapper.getKeyMapper().mapKeys(add.getServerId(), localId, null);
				deleteFromChangeLog((short) 1, localId);
				Log.d(TAG, "Item (localId:'" + add.getLocalId() + "'; serverId:'" + add.getServerId() + "') added to server");

			} else if (STATUS_MALFORMED_ITEM.equals(add.getStatus())) {
				deleteFromChangeLog((short) 1, Integer.parseInt(add.getLocalId()));
				if (Z7Logger.isLoggable(Level.SEVERE)) 
					Z7Logger.log(Level.SEVERE, TAG, "Add failed for malformed item (localId:'" + add.getLocalId() + "'");

			} else {
				if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Add failed for item (localId:'" + add.getLocalId() + "'");
			}
		}

		// Handle changes
		Set<Integer> failedChanges = new HashSet<Integer>();
		Iterator iterator = responses.getChanges().iterator();;
		while (iterator.hasNext()) {
			ChangeResponse cr = (ChangeResponse) iterator.next();

			// Only statuses other than malformed and conflict go into failedChanges. Malformed and
			// conflicting changes are removed from the log below as if they had succeeded, so they
			// are not resent.
			if (!STATUS_SUCCESS.equals(cr.getStatus())) {

				if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Change failed for item (serverId:'" + cr.getServerId() + "'");

				if (STATUS_MALFORMED_ITEM.equals(cr.getStatus())) {
					if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Change failed for malformed item (serverId:'" + cr.getServerId() + "'");

				} else if (STATUS_CONFLICT.equals(cr.getStatus())) {
					if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Conflict for item (serverId:'" + cr.getServerId() + "'");

				} else {
					failedChanges.add(mEmailMapper.getKeyMapper().getLocalKey(cr.getServerId()));
				}

			} else {
				if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "Item (serverId:'" + cr.getServerId() + "') updated to server");
			}
		}

		// mChanges is cleared afterwards, so a second response without a new checkPendingChanges
		// removes nothing.
		deleteSuccessfulFromChangeLog((short) 2, mChanges, failedChanges);
		mChanges = null;

		// Handle deletes received from the sync response
		Set<Integer> failedDeletions = new HashSet<Integer>(); 
		iterator = responses.getDeletions().iterator();;
		while (iterator.hasNext()) {
			BaseCommandResponse del = (BaseCommandResponse) iterator.next();

			if (!STATUS_SUCCESS.equals(del.getStatus())) {
				if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Deletion failed for item (serverId:'" + del.getServerId() + "'");
				failedDeletions.add(mEmailMapper.getKeyMapper().getLocalKey(del.getServerId()));

			} else {
				if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "Item (serverId:'" + del.getServerId() + "') deleted from server");
			}
		}

		// Every deletion with a non-success status is kept in the log and reported as failed.
		deleteSuccessfulFromChangeLog((short) 3, mDeletions, failedDeletions);
		mDeletions = null;

		// The log is committed once, after adds, changes and deletions have all been handled.
		getTxLog().commit();
	}



	/**
	 * delete the changes from txlog that were requested and did not fail;
	 * in case of delete report the result and remove the item's key mapping
	 * @param modifyType
	 * @param requestedChanges
	 * @param failedChanges
	 */
	private void deleteSuccessfulFromChangeLog(short modifyType, Set<Integer> requestedChanges, Set<Integer> failedChanges) {
		// With nothing requested, nothing is removed and nothing is reported.
		if (requestedChanges == null || requestedChanges.size() == 0) {
			return;
		}

		// The loop iterates a copy, and entries are removed from the live log.
		FeedEntry x[] = getTxLog().getLog((short) 0).toArray(new FeedEntry[] {});

		for (int i = 0; i < x.length; i++) {
			SyncItem2 item = (SyncItem2) x[i].get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
			// Only entries of the given type whose id was in the request are touched. Failed ones
			// stay in the log.
			if (modifyType == item.getUpdateType() && requestedChanges.contains(item.getId())) {
				if (!failedChanges.contains(item.getId())) {
					getTxLog().getLog((short) 0).remove(x[i]);
					m_syncMap.removePendingChange(item.getId(), item.getLocalChangeCount(), item.getRemoteChangeCount());
					if (modifyType == 3)
					{
						reportEmailDeleted(TransferResult.OK, item);
						// The key mapping is removed only after a deletion succeeded, so failed
						// deletions keep their server key.
						mEmailMapper.getKeyMapper().remove(Integer.valueOf(item.getId()));
					}
				} else {
					if (modifyType == 3)
					{
						reportEmailDeleted(TransferResult.FAIL, item);						
					}
				}
			}
		}
	}

	private void reportEmailDeleted(TransferResult status, SyncItem2 data) {
		getAccount().getReportFactory().createEmailReport().reportDeleted(status);
	}

	/**
	 * Delete from change log and removes item pending change as well.
	 *
	 * @param updateType the update type (1 add, 2 modify, 3 delete) 
	 * @param localChangeId the local change id for the changes to delete
	 */
	public synchronized void deleteFromChangeLog(short updateType, int localChangeId) {

		FeedEntry x[] = getTxLog().getLog((short) 0).toArray(new FeedEntry[]{});
		for (int i = 0; i < x.length; i++) {
			SyncItem2 item = (SyncItem2) x[i].get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
			// Only the first entry matching both id and type is removed.
			if (item.getId() == localChangeId && item.getUpdateType() == updateType) {
				getTxLog().getLog((short) 0).remove(x[i]);
				m_syncMap.removePendingChange(item.getId(), item.getLocalChangeCount(), item.getRemoteChangeCount());
				break;
			}
		}
	}

	/**
	 * Item data delivery notification; nothing to do for EAS sync.
	 */
	@Override
	protected boolean itemDataDeliveryNotification(SyncItem2 item, Result notification) {
		// NO OP
		return true; 
	}

	/**
	 * Gets the sync properties for email.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public SyncProperties getSyncProperties() {
		EASAccountPreferences prefs = getAccount().getEasAccountPreferences();
		SyncProperties properties = prefs.getEmailSyncProperties();	
		// The filter starts at 1 day until the initial 1-day sync is done. After that, any value
		// above 30 becomes 120; for example 60 becomes 120, while 30 is kept.
		if (!prefs.isInitial1DaySyncDone()) {
			properties.setFilterDays(1);
		} else if (properties.getFilterDays() > 30) {
			properties.setFilterDays(120);
		}

		return properties;
	}
	



	private FolderSerializer getFolderSerializer() {
		return getAccount().getEasAccountPreferences().getFolderSerializer();
	}

	/**
	 * Gets the folder with the given key.
	 *
	 * @param folderId the folder id to find
	 * @return the folder with the specified folder id if found, null otherwise
	 */
	private Folder getFolder(String folderId) {
		if (null != mAllFolders) {
			for (Folder folder : mAllFolders) {
				if (folder.getServerId().equals(folderId)) {
					return folder;
				}
			}
		}

		return null;
	}

	/**
	 * Gets the current sync key for the specified folder.
	 *
	 * @param folder the folder
	 * @return the sync key for the specified folder
	 */
	@Override
	public String getSyncKey(Folder folder) {
		return mSyncKeyMapper.getSyncKey(folder.getServerId());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized Result requestFullItemRefresh() {
		Result result = super.requestFullItemRefresh();
			
		// The folder sync is scheduled whatever the base refresh returned, and that result is
		// passed back.
		getAccount().getEasEventHandler().scheduleFolderSync(true, null, 1);
		
		return result;
	}
}
