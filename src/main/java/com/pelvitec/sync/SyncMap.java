package com.pelvitec.sync;

import com.pelvitec.token.Result;
import app.logging.TagLogger;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps track of items being synced.
 */
public class SyncMap {

	private TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7SyncMap");

	protected SyncServiceInfo store;
	protected short syncType;
	protected int passNumber; // current pass number
	protected boolean writable; // whether pending change items should be created
	protected boolean trackPasses; // whether we differentiate between passes
	protected HashMap<Integer,Integer> passItems; // items processed in a pass
	protected int pendingCount;

	/**
	 * Constructor
	 * @param dataType the sync data type
	 * @param context the data type context
	 * @param readOnly whether pending changes can or should be created
	 * @param passes whether pending changes and item counters should be tracked across passes
	 */
	public SyncMap(short dataType, SyncServiceInfo context, boolean readOnly, boolean passes) {
		syncType = dataType;
		store = context;
		passNumber = 0;
		writable = readOnly;
		trackPasses = passes;
		// Maps item id to the pass number in which it was last processed. beginPass empties it.
		passItems = new HashMap<Integer,Integer>();
		pendingCount = 0;
	}

	public Result flush() {
		store.getCallback().flushChanges();
		// For this sync type, changes are flushed but commitChanges is never called.
		if (syncType == SyncDefaults.ZERO) {
			return Result.OK;
		}
		return store.getCallback().commitChanges();
	}

	public Result addItem(int folderId, int itemId,
	                      ItemKey nativeId,
	                      ChangeKeySerializer remoteId,
	                      short localCount) {
		return applyItem(true, folderId, itemId, nativeId, remoteId, localCount, (short) 0, false);
	}

	public Result updateItem(int folderId, int itemId,
	                         ItemKey nativeId,
	                         ChangeKeySerializer remoteId,
	                         short localCount, short remoteCount,
	                         boolean updateType) {
		return applyItem(false, folderId, itemId, nativeId, remoteId, localCount, remoteCount,
		                 updateType);
	}

	public Result addItemWithFlags(int folderId, int itemId,
	                               ItemKey nativeId,
	                               ChangeKeySerializer remoteId,
	                               boolean noEcho, boolean error) {
		return applyUpdate(true, folderId, itemId, nativeId, remoteId, noEcho, error, (short) 0);
	}

	public Result addItem(int folder, int itemId,
	                      ItemKey nativeId,
	                      ChangeKeySerializer remoteId) {
		return addItemWithFlags(folder, itemId, nativeId, remoteId, false, false);
	}

	public Result updateRemoteItem(int folderId, int itemId,
	                               ItemKey nativeId,
	                               ChangeKeySerializer remoteId,
	                               short serverCount) {
		return applyUpdate(false, folderId, itemId, nativeId, remoteId, false, false, serverCount);
	}

	public Result deleteItem(int itemId) {
		return applyDelete(true, itemId, (short) 0);
	}

	public Result removeRemoteItem(int itemId, short serverCount) {
		return applyDelete(false, itemId, serverCount);
	}

	public Result deleteItemLocal(int itemId, boolean error) {
		return applyRemove(true, itemId, (short) 0, error);
	}

	public Result removeRemoteItemById(int remoteId, short serverCount) {
		return applyRemove(false, remoteId, serverCount, false);
	}

	public Result getItem(ItemKey itemId) {
		Result result;
		SyncMapItem[] item = new SyncMapItem[1];
		// lookupItem returns the record through element 0 of the one-element array.
		if (Result.succeeded(store.getCallback().lookupItem(itemId, item))) {
			result = store.getCallback().getItemResult(item[0].getItemId());
		} else {
			if (log.isFineEnabled()) {
				log.fine("Unable to find item : " + itemId);
			}
			result = Result.NOT_FOUND;
		}

		return result;
	}

	public Result changeItemKey(ItemKey oldKey, ItemKey newKey) {
		Result result;

		// If the new key is null, just look up the item.
		if (newKey == null) {
			result = getItem(oldKey);
		} else {
			SyncMapItem[] item = new SyncMapItem[1];
			if (Result.succeeded(store.getCallback().lookupItem(oldKey, item))) {
				// The native id is replaced on the looked-up record, then the record is persisted.
				item[0].setNativeId(newKey);
				result = store.getCallback().updateItem(item[0]);
			} else {
				if (log.isFineEnabled()) {
					log.fine("Unable to find item : " + oldKey);
				}
				result = Result.NOT_FOUND;
			}
		}
		return result;

	}

	public SyncMapItem findItem(int itemId) {
		SyncMapItem[] item = new SyncMapItem[1];
		if (Result.succeeded(store.getCallback().lookupItem(itemId, item))) {
			return item[0];
		} else {
			return null;
		}
	}

	public SyncMapItem findItemByKey(String key) {
		/* lookup by string key is not supported; always null */
		return null;
	}

	public SyncMapItem findItemByKey(ItemKey key) {
		SyncMapItem[] item = new SyncMapItem[1];
		if (Result.succeeded(store.getCallback().lookupItem(key, item))) {
			return item[0];
		} else {
			return null;
		}
	}

	public Result getItemId(ItemKey key, int[] itemId) {
		Result result;
		// Keys of type 1 go to the folder overload, so they must be SyncItem instances or the
		// cast throws.
		if (key.getType() == 1) {
			result = getItemId((SyncItem) key, itemId);
		} else {
			SyncMapItem[] item = new SyncMapItem[1];
			result = Result.OK;
			result = store.getCallback().lookupItem(key, item);
			if (!Result.failed(result)) {
				itemId[0] = item[0].getItemId();
			}
		}
		return result;
	}


	public Result getItemId(SyncItem key, int[] itemId) {
		Result result;

		// A null folder key maps to item id 0 with OK.
		if (key == null) {
			itemId[0] = 0;
			result = Result.OK;
		} else if (key.isValid()) {
			// Context-managed folders are resolved by the context. Any failure is reported as
			// NOT_FOUND.
			result = Result.failed(store.getContext().queryFolder(key, itemId)) ? Result.NOT_FOUND : Result.OK;
		} else {
			SyncMapItem[] item = new SyncMapItem[1];
			result = Result.OK;
			result = store.getCallback().lookupItem(key, item);
			if (!Result.failed(result)) {
				itemId[0] = item[0].getItemId();
			}
		}
		return result;
	}

	public Result getItemEntry(int itemId, SyncItem[] entry) {
		Result result;
		if (TextItem.isPercentInRange(itemId)) {
			// Id 0 in this range means no folder: a null entry with OK.
			if (itemId == 0) {
				entry[0] = null;
				result = Result.OK;
			} else {
				result = Result.failed(store.getContext().completeOperation(itemId, entry)) ? Result.NOT_FOUND : Result.OK;
			}
		} else {
			SyncMapItem[] item = new SyncMapItem[1];
			result = Result.OK;
			result = store.getCallback().lookupItem(itemId, item);
			if (!Result.failed(result)) {
				// The stored native id must be a SyncItem for this cast to hold.
				entry[0] = (SyncItem) item[0].getNativeId();
			}
		}
		return result;
	}

	public Result getItemKey(int itemId, ItemKey[] keyRet) {
		SyncMapItem[] item = new SyncMapItem[1];
		Result result = Result.OK;
		result = store.getCallback().lookupItem(itemId, item);
		if (!Result.failed(result)) {
			keyRet[0] = item[0].getNativeId();
		}
		return result;
	}

	public Result confirmChange(int itemId, short localChange,
	                            short serverChange) {
		SyncMapItem[] item = new SyncMapItem[1];
		Result result = Result.OK;
		result = store.getCallback().lookupItem(itemId, item);
		if (!Result.failed(result)) {
			// If completing fails, the failure is returned and the store is not updated.
			result = item[0].completeChangesUpTo(localChange, serverChange);
			if (Result.failed(result)) {
				return result;
			}

			result = store.getCallback().updateItem(item[0]);
		}
		return result;
	}

	public Result markConfirmed(int itemId, short localCountStart, short localCount) {
		Result result;
		// When writable is false this returns OK without touching the store.
		if (!writable) {
			result = Result.OK;
			return result;
		}
		SyncMapItem[] item = new SyncMapItem[1];
		result = Result.OK;
		result = store.getCallback().lookupItem(itemId, item);
		if (Result.failed(result)) {
			return result;
		}
		item[0].completeAndCommitChanges(localCountStart, localCount);
		// Once the lookup succeeds the result is always OK.
		result = Result.OK;
		return result;
	}

	public Result getCurrentRevision(int[] item) {
		int revision = store.getCallback().getRevision();
		item[0] = revision;
		return Result.OK;
	}

	public Result getItemAt(int index) {
		return store.getCallback().getItemById(index);
	}

	public int getItemCount() {
		return store.getCallback().getItemCount();
	}

	/**
	 * Check to see if this item has been processed in this pass
	 *
	 * @param itemId item id
	 * @return true if it has, else false
	 */
	public boolean isProcessedThisPass(int itemId) {
		if (trackPasses) {
            // The null check must come first, since comparing with passNumber unboxes
            // processedPass.
            final Integer processedPass = passItems.get(new Integer(itemId));
            return processedPass != null && processedPass == passNumber;
		}

		return false;
	}

	/*
	 * Mark the item as processed in this pass
	 */
	void markProcessed(int itemId) {
		// With pass tracking off nothing is recorded, and isProcessedThisPass is always false.
		if (trackPasses) {
			passItems.put(new Integer(itemId), new Integer(passNumber));
		}
	}

	/**
	 * Begin another processing pass
	 */
	public Result beginPass() {
		if (trackPasses) {
			// Clearing before the increment means the map only holds marks from the current pass.
			// Example: item 7 marked in pass 2 is unmarked once pass 3 begins.
			passItems.clear();
			passNumber++;
			if (log.isFineEnabled()) {
				log.fine("Beginning processing pass " + passNumber);
			}
		}
		return Result.OK;
	}

	public Iterator iterateItems() {
		return store.getCallback().iterateItems();
	}

	/**
	 * Clear all pending changes from this item
	 */
	public Result clearPending(int itemId) {
		if (!writable) {
			return Result.OK;
		}

		SyncMapItem[] itemRecord = new SyncMapItem[1];
		Result result = Result.OK;
		result = store.getCallback().lookupItem(itemId, itemRecord);
		if (!Result.failed(result)) {
			result = itemRecord[0].clearPendingChanges();
			if (!Result.failed(result)) {
				result = Result.OK;
			}
		}
		return result;
	}

	/**
	 * Add a new item to store
	 *
	 * @param folder parent folder id
	 * @param syncId sync id
	 * @param nativeKey native id
	 * @param remoteKey remote id (change key)
	 * @param localChange end local counter
	 * @param remoteChange end server counter
	 * @param local true if this is a local item, else false
	 * @param updateType update type
	 */
	protected Result applyItem(boolean local, int folder,
	                           int syncId, ItemKey nativeKey,
	                           ChangeKeySerializer remoteKey,
	                           short localChange, short remoteChange,
	                           boolean updateType) {
		// mark item processed in this pass
		markProcessed(syncId);

		boolean update = false;
		SyncMapItem item = findItem(syncId);

		if (item != null) {
			// An existing record still flagged new means an add arrived twice for the same id.
			if (item.isNew()) {
				log.warning("Warning, calling _itemAdded for an item(" + syncId + ") " +
				            "already in the sync map");
			}
		}

		if (item == null) {
			item = new SyncMapItem(folder, syncId, nativeKey, null, localChange);
		} else {
			update = true; // we are not creating a new item
			// An add for an existing record counts as a further local change.
			if (local) {
				item.incrementLocalCounter();
			}
		}

		// A local add on a writable map is queued as a pending record with flag 1, plus 32 for
		// updateType. Otherwise the stored record itself is overwritten.
		if (local && writable) {
			SyncMapItem pending = new SyncMapItem(folder, syncId, nativeKey, remoteKey, localChange);
			pending.setFlag((short) 1);
			if (updateType) {
				pending.setFlag((short) 32);
			}

			item.queueChange(pending);
		} else {
			if (item.hasPendingChange()) {
				log.warning("WARNING: " +
				            "Processing a sync map item add for something that shouldn't have " +
				            "had local pending changes but did.  This could result in a duplicate " +
				            "item " + "and shouldn't ever really happen.");
			}
			item.setFolderId(folder);
			item.setNativeId(nativeKey);
			item.setRemoteId(remoteKey);
			item.setRemoteCounter(remoteChange);
			item.setFlag((short) 1);
			if (updateType) {
				item.setFlag((short) 32);
			}

		}

		Result result = Result.OK;
		// New records go through storeItem, and records that already existed go through
		// updateItem.
		if (!update) {
			result = store.getCallback().storeItem(item);
		} else {
			result = store.getCallback().updateItem(item);
		}
		return result;
	}

	/**
	 * Modify an existing item in the store
	 *
	 * @param folder parent folder id
	 * @param syncId sync id
	 * @param nativeKey native id
	 * @param remoteKey remote id (change key)
	 * @param serverCount server change count
	 * @param local whether this info comes from local or remote
	 *              source
	 * @param noEcho if true this should not be echoed to remote later
	 */
	protected Result applyUpdate(boolean local, int folder,
	                             int syncId, ItemKey nativeKey,
	                             ChangeKeySerializer remoteKey,
	                             boolean updateType, boolean noEcho,
	                             short serverCount) {
		// mark item processed in this pass
		markProcessed(syncId);

		SyncMapItem item = findItem(syncId);
		// The id was already marked processed, even when NOT_FOUND is returned here.
		if (item == null) {
			return Result.NOT_FOUND;
		}
		// This snapshot lets the store write be skipped when nothing below changes the record.
		SyncMapItem origItem = (SyncMapItem) item.clone();

		// Counts as a change if the folder differs, the remote key is missing or differs from the
		// head key, the server count differs for a remote change, or updateType forces it.
		if (folder != item.getFolderId() ||
		        remoteKey == null ||
		        !remoteKey.matches(item.getHeadRemoteId()) ||
		        (!local && serverCount != item.getRemoteCounter()) ||
		        updateType) {
			// With noEcho the counters are left unchanged.
			if (!noEcho) {
				if (local) {
					item.incrementLocalCounter();
					if (log.isFineEnabled()) {
						log.fine(
						    "Change is local, new ChangeKey=" + remoteKey +
						    ", Latest change key in mapItem=" + item.getHeadRemoteId() +
						    " new local change count=" + item.getLocalCounter());
						// The key list is built only when fine logging is on. It walks the
						// pendingChange chain from the record.
						String s = "";
						SyncMapItem currentItem = item;
						while (currentItem != null) {
							s = s + currentItem.getRemoteId() + ",";
							currentItem = currentItem.pendingChange;
						}
						if (s.length() > 0) {
							log.fine("All change keys:" + s);
						}
					}
				} else {
					item.setRemoteCounter(serverCount);
				}
			}

			// && binds tighter than ||. The record is edited in place unless this is an echoed
			// local change or a pending change exists; a non-writable map always edits in place.
			if (!(local && !noEcho) && !item.hasPendingChange() ||
			        !writable) {
				item.setFolderId(folder);
				// A null key keeps the record's existing value.
				if (nativeKey != null) {
					item.setNativeId(nativeKey);
				}
				if (remoteKey != null) {
					item.setRemoteId(remoteKey);
				}
				item.setFlag((short) 2);
				if (!local || updateType) {
					item.clearFlag((short) 16);
				}
			} else {
				ItemKey nativeLocal;
				ChangeKeySerializer remoteLocal;
				nativeLocal = nativeKey == null ?
				              item.getNativeId() : nativeKey;
				remoteLocal = remoteKey == null ?
				              item.getRemoteId() : remoteKey;
				SyncMapItem pending = new SyncMapItem(folder, syncId,
				                                  nativeLocal, remoteLocal,
				                                  item.getDataType());
				pending.setLocalCounter(item.getLocalCounter());
				pending.setRemoteCounter(item.getRemoteCounter());
				// The pending record inherits the chain head's flags plus bit 2.
				pending.setFlag((short) (item.getChainHead().getFlags() | 2));
				if (!local || updateType) {
					pending.clearFlag((short) 16);
				}
				item.queueChange(pending);
			}
		}

		Result result;
		if (item.equalsItem(origItem)) {
			if (log.isFineEnabled()) {
				log.fine("skipping update for syncItem " + item.getItemId());
			}
			result = Result.OK;
		} else if (store.getCallback().isReadOnly() &&
		           item.hasFlag((short) 1)) {
			if (log.isFineEnabled()) {
				log.fine(
				    "skipping update for syncItem because it is readonly and not confirmed yet.");
			}
			result = Result.OK;
		} else {
			result = store.getCallback().updateItem(item);
		}

		return result;
	}

	/**
	 * Delete item with given id from store
	 *
	 * @param itemId sync id
	 * @param local whether this info comes from local or remote
	 *              source
	 * @param serverChange server change count
	 */
	protected Result applyDelete(boolean local, int itemId, short serverChange) {
		Result result;
		// mark item processed in this pass
		markProcessed(itemId);

		SyncMapItem item = findItem(itemId);
		if (item == null) {
			return Result.NOT_FOUND;
		}
		result = Result.OK;
		if (local) {
			item.incrementLocalCounter();
		} else {
			item.setRemoteCounter(serverChange);
		}
		// Local deletes, or any delete while a change is pending, queue a pending record flagged
		// 4, but only on a writable map. Otherwise the record is marked deleted in place.
		if ((local || item.hasPendingChange()) && writable) {
			SyncMapItem pending = new SyncMapItem(item.getFolderId(),
			                                  itemId,
			                                  item.getNativeId(),
			                                  null,
			                                  item.getDataType());
			pending.setLocalCounter(item.getLocalCounter());
			pending.setRemoteCounter(item.getRemoteCounter());
			pending.setFlag((short) (item.getChainHead().getFlags() | 4));
			item.queueChange(pending);
		} else {
			// Mark the item deleted directly
			item.setRemoteId((ChangeKeySerializer) null);
			item.setFlag((short) 4);
			result = store.getCallback().updateItem(item);
			if (Result.failed(result)) {
				return result;
			}
		}
		result = store.getCallback().updateItem(item);

		return result;
	}

	/**
	 * Remove item with given id from the store
	 *
	 * @param itemId sync id
	 * @param local whether this info comes from local or remote
	 *              source
	 * @param serverChange server change count
	 * @param noEcho don't echo the storage change
	 */
	protected Result applyRemove(boolean local, int itemId, short serverChange,
	                             boolean noEcho) {
		Result result;
		// mark item processed in this pass
		markProcessed(itemId);

		SyncMapItem item = findItem(itemId);
		if (item == null) {
			return Result.NOT_FOUND;
		}
		if (local) {
			item.incrementLocalCounter();
		} else {
			item.setRemoteCounter(serverChange);
		}
		// Same as applyDelete, except noEcho suppresses queuing for local removals. The flag used
		// is 0x10.
		if (((local && !noEcho) || item.hasPendingChange()) && writable) {
			SyncMapItem pending = new SyncMapItem(item.getFolderId(),
			                                  itemId,
			                                  item.getNativeId(),
			                                  null,
			                                  item.getDataType());
			pending.setLocalCounter(item.getLocalCounter());
			pending.setRemoteCounter(item.getRemoteCounter());
			pending.setFlag((short) (item.getChainHead().getFlags() | 0x10));
			// Bit 32 is cleared after copying the head's flags, so a removal never carries it.
			pending.clearFlag((short) 32);
			item.queueChange(pending);
		} else {
			// Mark the item removed directly
			item.setRemoteId((ChangeKeySerializer) null);
			item.setFlag((short) 16);
			item.clearFlag((short) 32);
		}
		result = store.getCallback().updateItem(item);

		return result;
	}

}
