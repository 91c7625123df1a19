package com.pelvitec.sync;

import com.pelvitec.constants.ContactFields;
import com.pelvitec.util.FeedEntry;
import app.logging.TagLogger;

/**
 * Sync item.
 */
public class SyncItem2 extends FeedEntry {

	/**
	 * Tag string for this class's log output. The message text in validate uses the same prefix
	 * style.
	 */
	private static final TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7SyncItem");

	/**
	 * Constructor
	 */
	public SyncItem2() {
		super();
	}

	/**
	 * Constructor
	 * @param initialCapacity initial array capacity
	 */
	public SyncItem2(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Constructor
	 * @param folderId parent folder id
	 * @param syncId sync id
	 * @param localChangeCount local change count
	 * @param serverChangeCount remote change count
	 * @param dataType sync data type
	 */
	public SyncItem2(int folderId, int syncId, short localChangeCount,
	                 short serverChangeCount, short dataType) {
		// Each setter below stores one boxed value under a ContactFields key, and validate later
		// checks those box types. This constructor only ever writes the types validate accepts.
		super();
		setParentFolderId(folderId);
		setSyncId(syncId);
		setDataType(dataType);
		setLocalChangeCount(localChangeCount);
		setRemoteChangeCount(serverChangeCount);
	}

	/**
	 * Copy Constructor
	 * @param e feedentry to copy into this SyncItem
	 */
	public SyncItem2(FeedEntry e) {
		super(e);
	}

	/**
	 * Set the sync id
	 * @param syncId the sync id
	 */
	public void setSyncId(int syncId) {
		// Stored as an Integer. validate needs either an Integer here or a String sync key, so an
		// item with neither fails.
		put(ContactFields.KEY_SYNC_ID, new Integer(syncId));
	}

	/**
	 * Get the sync id
	 * @return the sync id
	 */
	public int getSyncId() {
		return getInt(ContactFields.KEY_SYNC_ID, 0);
	}

	/**
	 * Set the local change count
	 * @param localCount local change count
	 */
	public void setLocalChangeCount(short localCount) {
		// Change counts are stored boxed as Short. validate rejects any other box type under the
		// three change-count keys.
		put(ContactFields.KEY_SYNC_LOCAL_CHANGE_COUNT, new Short(localCount));
	}

	/**
	 * Get the local change count
	 * @return local change count
	 */
	public short getLocalChangeCount() {
		return getShort(ContactFields.KEY_SYNC_LOCAL_CHANGE_COUNT, (short) 0);
	}

	/**
	 * Set the server change count
	 * @param serverCount server change count
	 */
	public void setRemoteChangeCount(short serverCount) {
		put(ContactFields.KEY_SYNC_REMOTE_CHANGE_COUNT, new Short(serverCount));
	}

	/**
	 * Get the server change count
	 * @return server change count
	 */
	public short getRemoteChangeCount() {
		return getShort(ContactFields.KEY_SYNC_REMOTE_CHANGE_COUNT, (short) 0);
	}

	/**
	 * Set the local change count at the start of the pass
	 * @param localCountStart local change count at start of pass
	 */
	public void setLocalChangeCountStart(short localCountStart) {
		// Only set when a pass records its starting count. hasLocalChangeCountStart tells an unset
		// value apart from a stored 0.
		put(ContactFields.KEY_SYNC_LOCAL_CHANGE_COUNT_START, new Short(localCountStart));
	}

	/**
	 * Get the local change count at the start of the pass
	 * @return local change count
	 */
	public short getLocalChangeCountStart() {
		return getShort(ContactFields.KEY_SYNC_LOCAL_CHANGE_COUNT_START, (short) 0);
	}

	/**
	 * Check if the item has a local change count at the start of the pass
	 * @return true if the local change count from the start of the pass
	 *         has been set, else false
	 */
	public boolean hasLocalChangeCountStart() {
		return has(ContactFields.KEY_SYNC_LOCAL_CHANGE_COUNT_START);
	}

	/**
	 * Get the effective local change count. This will be the local count
	 * from the start of the pass unless it was not set, in which case the
	 * current local change count will be used.
	 * @return local change count
	 */
	public short getEffectiveChangeCount() {
		// Example: start 3 and current 5 gives 3. With no start stored it gives 5. A stored start
		// of 0 still wins over the current count.
		return hasLocalChangeCountStart() ? getLocalChangeCountStart() : getLocalChangeCount();
	}

	/**
	 * Set the update type
	 * @param updateType update type for this item
	 */
	public void setUpdateType(int updateType) {
		put(ContactFields.KEY_SYNC_UPDATE_TYPE, new Integer(updateType));
	}

	/**
	 * Get the update type
	 * @return update type
	 */
	public int getUpdateType() {
		return getInt(ContactFields.KEY_SYNC_UPDATE_TYPE, 0);
	}

	/**
	 * Set the Item data
	 * @param itemData SyncItemData related to this item
	 */
	public void setItemData(SyncItemData itemData) {
		// A null argument is passed straight to put under the item-data key.
		if (itemData == null) {
			put(ContactFields.KEY_SYNC_ITEM_DATA, itemData);
		} else {
			// The excluded-data entry is removed from a new SyncItemData built from the argument,
			// not from the argument itself.
			SyncItemData copy = new SyncItemData(itemData);
			copy.remove(ContactFields.KEY_SYNC_EXCLUDED_DATA);
			put(ContactFields.KEY_SYNC_ITEM_DATA, copy);
		}
	}

	/**
	 * Get the Item data
	 * @return SyncItemData related to this item
	 */
	public SyncItemData getItemData() {
		// An absent key, or a value that is neither SyncItemData nor FeedEntry, yields null. A
		// plain FeedEntry is wrapped in a new SyncItemData on every call.
		Object tmp = get(ContactFields.KEY_SYNC_ITEM_DATA);
		if (tmp == null) {
			return null;
		} else if (tmp instanceof SyncItemData) {
			return (SyncItemData) tmp;
		} else if (tmp instanceof FeedEntry) {
			return new SyncItemData((FeedEntry) tmp);
		}
		return null;
	}

	public void setParentFolderId(int folderId) {
		put(ContactFields.KEY_SYNC_PARENT_FOLDER_ID, new Integer(folderId));
	}

	/**
	 * Get the parent folder id for this item
	 * @return the parent folder id
	 */
	public int getParentFolderId() {
		return getInt(ContactFields.KEY_SYNC_PARENT_FOLDER_ID, 0);
	}

	public boolean hasSyncId() {
		return has(ContactFields.KEY_SYNC_ID);
	}

	public boolean hasSyncKey() {
		return has(ContactFields.KEY_SYNC_KEY);
	}

	public void setSyncKey(String key) {
		put(ContactFields.KEY_SYNC_KEY, key);
	}

	public String getSyncKey() {
		return getString(ContactFields.KEY_SYNC_KEY);
	}

	public void setDataType(short dataType) {
		// The parameter is a short but it is stored as an Integer, because validate requires
		// Integer under this key. getDataType narrows it back.
		put(ContactFields.KEY_SYNC_DATA_TYPE, new Integer(dataType));
	}

	public short getDataType() {
		// Narrowing cast: only the low 16 bits of the stored int are returned.
		return (short) getInt(ContactFields.KEY_SYNC_DATA_TYPE, 0);
	}

	/** The result code the server acknowledged this change with. */
	public void setResultCode(short resultCode) {
		put(ContactFields.KEY_SYNC_ITEM_RESULT, Short.valueOf(resultCode));
	}

	public void setUpdateFlags(int updateFlags) {
		put(ContactFields.KEY_SYNC_UPDATE_FLAGS, new Integer(updateFlags));
	}

	public int getUpdateFlags() {
		return getInt(ContactFields.KEY_SYNC_UPDATE_FLAGS, 0);
	}

	/**
	 * Absent optional keys pass. Any present key holding the wrong box type logs and returns
	 * false. Identifier, type and content checks run in that order.
	 */
	public boolean validate(DataTypeHandler handler) {
		if (get(ContactFields.KEY_SYNC_PARENT_FOLDER_ID) != null &&
		        !(get(ContactFields.KEY_SYNC_PARENT_FOLDER_ID) instanceof Integer)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID) is invalid type");
			return false;
		}
		// At least one identifier is required: an Integer sync id or a String sync key.
		if (!(get(ContactFields.KEY_SYNC_ID) instanceof Integer) &&
		        (!(get(ContactFields.KEY_SYNC_KEY) instanceof String))) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_ID) is invalid type or null");
			return false;
		}
		if (get(ContactFields.KEY_SYNC_DATA_TYPE) != null &&
		        !(get(ContactFields.KEY_SYNC_DATA_TYPE) instanceof Integer)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_DATA_TYPE) is invalid type");
			return false;
		}
		if (get(ContactFields.KEY_SYNC_UPDATE_FLAGS) != null &&
		        !(get(ContactFields.KEY_SYNC_UPDATE_FLAGS) instanceof Integer)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS) is invalid type");
			return false;
		}
		if (get(ContactFields.KEY_SYNC_LOCAL_CHANGE_COUNT) != null &&
		        !(get(ContactFields.KEY_SYNC_LOCAL_CHANGE_COUNT) instanceof Short)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT) is invalid type");
			return false;
		}
		if (get(ContactFields.KEY_SYNC_REMOTE_CHANGE_COUNT) != null &&
		        !(get(ContactFields.KEY_SYNC_REMOTE_CHANGE_COUNT) instanceof Short)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_REMOTE_CHANGE_COUNT) is invalid type");
			return false;
		}
		if (get(ContactFields.KEY_SYNC_LOCAL_CHANGE_COUNT_START) != null &&
		        !(get(ContactFields.KEY_SYNC_LOCAL_CHANGE_COUNT_START) instanceof Short)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START) is invalid type");
			return false;
		}
		if (get(ContactFields.KEY_SYNC_UPDATE_TYPE) != null &&
		        !(get(ContactFields.KEY_SYNC_UPDATE_TYPE) instanceof Integer)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_UPDATE_TYPE) is invalid type");
			return false;
		}
		if (get(ContactFields.KEY_SYNC_UPDATED_AFTER_ERRORS) != null &&
		        !(get(ContactFields.KEY_SYNC_UPDATED_AFTER_ERRORS) instanceof Boolean)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_UPDATED_AFTER_ERRORS) is invalid type");
			return false;
		}
		if (get(ContactFields.KEY_SYNC_ITEM_DATA) != null &&
		        !(get(ContactFields.KEY_SYNC_ITEM_DATA) instanceof FeedEntry)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA) is invalid type");
			return false;
		}
		if (get(ContactFields.KEY_SYNC_ITEM_DATA) != null) {
			// Item data is handed to the handler as a SyncItemData along with the data type (0 if
			// absent). A false return fails the whole validation.
			if (!handler.deleteContent(new SyncItemData((FeedEntry) get(ContactFields.KEY_SYNC_ITEM_DATA)),
			        getInt(ContactFields.KEY_SYNC_DATA_TYPE, 0))) {
				return false;
			}
		}
		return true;

	}

}
