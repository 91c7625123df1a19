package com.pelvitec.sync;

import com.pelvitec.constants.ContactFields;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import app.logging.TagLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-item sync payload kept as FeedEntry keys. validate checks its box types and its attachment
 * entries.
 */
public class SyncItemData extends FeedEntry {

	private static final TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7SyncItemData");

	/** Constructor */
	public SyncItemData() {
		super();
	}

	/**
	 * Constructor
	 * @param initialCapacity initial capacity
	 */
	public SyncItemData(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Copy Constructor
	 * @param e feedentry to copy
	 */
	public SyncItemData(FeedEntry e) {
		super(e);
	}

	/**
	 * Set the data flags for this item
	 * @param dataFlags data flags
	 */
	public void setDataFlags(int dataFlags) {
		put(ContactFields.KEY_SYNC_DATA_FLAGS, new Integer(dataFlags));
	}

	/**
	 * Get the data flags for this item
	 * @return data flags
	 */
	public int getDataFlags() {
		return getInt(ContactFields.KEY_SYNC_DATA_FLAGS, 0);
	}

	/**
	 * Check if data flag is set
	 * @return true if flag set, else false
	 */
	public boolean isFlagSet() {
		// Tests bit 0 only. Unset flags read as 0, so this is false until setFlag runs. Example: 5
		// is set, 4 is not.
		return ((getDataFlags() & 1) != 0);
	}

	/**
	 * Clear flag
	 */
	public void clearFlag() {
		// Clears bit 0 and keeps every other bit. Example: 7 becomes 6.
		setDataFlags(getDataFlags() & ~1);
	}

	/**
	 * Set flag
	 */
	public void setFlag() {
		setDataFlags(getDataFlags() | 1);
	}

	/**
	 * Set whether this is the end of the response
	 */
	public void setResponseEnd(boolean end) {
		put(ContactFields.KEY_SYNC_IS_RESPONSE_END, new Boolean(end));
	}

	/**
	 * Add a new attachment item
	 *
	 * @param item attachment to add
	 * @return Result value
	 */
	public Result addAttachment(SyncAttachment item) {
		// An attachment without a file name is rejected and the list is left unchanged.
		if (item.getFileName() == null) {
			return Result.INVALID_PARAMETER;
		}

		// On the first attachment a new list with capacity 4 is created. put stores it under the
		// key again.
		ArrayList list = (ArrayList) getList(ContactFields.KEY_SYNC_ATTACHMENT_LIST);

		if (list == null) {
			list = new ArrayList(4);
		}

		list.add(item);

		put(ContactFields.KEY_SYNC_ATTACHMENT_LIST, list);

		return Result.OK;
	}

	/**
	 * Get the list of attachments for this item
	 * @return ArrayList of attachments
	 */
	public ArrayList getAttachments() {
		return (ArrayList) getList(ContactFields.KEY_SYNC_ATTACHMENT_LIST);
	}

	/**
	 * Check if the item has attachments
	 * @return true if it does, else false
	 */
	public boolean hasAttachments() {
		ArrayList list = (ArrayList) getList(ContactFields.KEY_SYNC_ATTACHMENT_LIST);
		// A missing list and an empty list both count as no attachments.
		if (list == null || list.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	public boolean validate() {
		if (get(ContactFields.KEY_SYNC_DATA_FLAGS) != null &&
		        !(get(ContactFields.KEY_SYNC_DATA_FLAGS) instanceof Integer)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_DATA_FLAGS) is invalid type");
			return false;
		}
		if (get(ContactFields.KEY_SYNC_REQUEST_ID) != null && !(get(ContactFields.KEY_SYNC_REQUEST_ID) instanceof Integer)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_REQUEST_ID) is invalid type");
			return false;
		}
		if (get(ContactFields.KEY_SYNC_IS_RESPONSE_END) != null &&
		        !(get(ContactFields.KEY_SYNC_IS_RESPONSE_END) instanceof Boolean)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_IS_RESPONSE_END) is invalid type");
			return false;
		}
		if (get(ContactFields.KEY_SYNC_UPDATE_PRIORITY) != null &&
		        !(get(ContactFields.KEY_SYNC_UPDATE_PRIORITY) instanceof Short)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_UPDATE_PRIORITY) is invalid type");
			return false;
		}
		if (get(ContactFields.KEY_SYNC_ATTACHMENT_LIST) != null &&
		        !(get(ContactFields.KEY_SYNC_ATTACHMENT_LIST) instanceof List)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST) is invalid type");
			return false;
		}
		// Every entry must be a FeedEntry that SyncAttachment accepts as valid. A null entry also
		// fails.
		List list = (List) get(ContactFields.KEY_SYNC_ATTACHMENT_LIST);
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				if (!(list.get(i) instanceof FeedEntry)) {
					log.severe("Z7SyncItemData attachmentList entry is invalid type or null");
					return false;
				}
				if (!new SyncAttachment((FeedEntry) list.get(i)).isValid()) {
					return false;
				}

			}
		}
		return true;
	}

}
