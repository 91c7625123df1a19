package com.pelvitec.sync;

import com.pelvitec.constants.ContactFields;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import app.logging.TagLogger;

/**
 * A SyncItem2 carrying a result code. The non-copy constructors tag it with update type 8.
 */
public class SyncItemResult extends SyncItem2 {

	private static final TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7SyncItemResult");

	/**
	 * Constructor
	 *
	 * @param result Result value
	 */
	public SyncItemResult(int result) {
		super();
		// The copy constructor skips this step and keeps whatever update type the copied entry
		// holds.
		setUpdateType(8);
		put(ContactFields.KEY_SYNC_ITEM_RESULT, new Integer(result));
	}

	/**
	 * Constructor
	 *
	 * @param result Result value
	 */
	public SyncItemResult(Result result) {
		super();
		setUpdateType(8);
		put(ContactFields.KEY_SYNC_ITEM_RESULT, new Integer(result.getCode()));
	}

	/**
	 * Constructor
	 * @param result the result
	 * @param item   the related sync item
	 */
	public SyncItemResult(Result result, SyncItem2 item) {
		super();
		setUpdateType(8);
		put(ContactFields.KEY_SYNC_ITEM_RESULT, new Integer(result.getCode()));
		put(ContactFields.KEY_SYNC_RESULT_ITEM, item);
	}

	/**
	 * Copy Constructor
	 * @param e feedentry to copy into this syncitem
	 */
	public SyncItemResult(FeedEntry e) {
		super(e);
	}

	/**
	 * Copy the given sync item into this result
	 *
	 * @param copy the other item to copy
	 */
	public void copyFrom(SyncItem2 copy) {
		// Sync id, sync key and start count are copied only when present, so absent values don't
		// overwrite this result's own. Folder and counts are always copied, defaulting to 0.
		if (copy.hasSyncId()) {
			setSyncId(copy.getSyncId());
		}
		if (copy.hasSyncKey()) {
			setSyncKey(copy.getSyncKey());
		}
		setParentFolderId(copy.getParentFolderId());
		if (copy.hasLocalChangeCountStart()) {
			setLocalChangeCountStart(copy.getLocalChangeCountStart());
		}
		setLocalChangeCount(copy.getLocalChangeCount());
		setRemoteChangeCount(copy.getRemoteChangeCount());

	}

	/**
	 * Get the result
	 * @return result value
	 */
	public Result getResult() {
		// A missing result code reads as OK.
		return new Result(getInt(ContactFields.KEY_SYNC_ITEM_RESULT, Result.OK.getCode()));
	}

	public SyncItem2 getItem() {
		return new SyncItem2((FeedEntry) get(ContactFields.KEY_SYNC_RESULT_ITEM));
	}

	@Override
	public boolean validate(DataTypeHandler handler) {
		if (!super.validate(handler)) {
			return false;
		}
		// Unlike the optional keys in the base checks, the result code is required: an absent
		// value fails.
		if (!(get(ContactFields.KEY_SYNC_ITEM_RESULT) instanceof Integer)) {
			log.severe("get(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT) is invalid type");
			return false;
		}
		return true;
	}

}
