/*
 * Resolves a local and a server change to one item by their numeric update types, either combining
 * their values, rebuilding an item from the server's identifiers, or refusing. The forward flag
 * decides whether pairs without an explicit rule are combined or refused.
 */
package com.pelvitec.sync;

import app.logging.TagLogger;

public class LogChangeMerger implements ChangeMerger {

	private static final TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7LogChangeMerger");

	/**
	 * Merges two changes with no conflict resolution.
	 * 
	 * @param local
	 *            local change
	 * @param serv
	 *            server change
	 * @return a merge of the values of the two changes
	 */
	public SyncItem2 mergeValues(SyncItem2 local, SyncItem2 serv) {
		// Local values go in first and server values second, so on a key both hold the server's
		// value wins.
		SyncItem2 result = new SyncItem2();
		result.putAll(local);
		result.putAll(serv);
		return result;
	}

	@Override
	public boolean merge(short typeOfItem, SyncItem2 local, SyncItem2 serv,
			SyncItem2[] result, boolean forward) {
		boolean success = false;

		// Type 1 against 1, or 1 against 2 when the local change carries item data, combines the
		// values and keeps type 1.
		if (((local.getUpdateType() == 1) && (serv.getUpdateType() == 1))
				|| ((local.getUpdateType() == 1) && (serv.getUpdateType() == 2)
						&& (local.getItemData() != null))) {
			result[0] = mergeValues(local, serv);
			result[0].setUpdateType(local.getUpdateType());
			success = true;
		} else if ((local.getUpdateType() == 1)
				&& (serv.getUpdateType() == 2)) {
			// take the server change, keeping the local update type
			result[0] = new SyncItem2(serv.getParentFolderId(), serv.getSyncId(), serv
					.getLocalChangeCount(), serv.getRemoteChangeCount(), serv.getDataType());
			result[0].setUpdateType(local.getUpdateType());

			success = true;
		} else if ((!forward) && (local.getUpdateType() == 1)
				&& (serv.getUpdateType() == 3 || serv.getUpdateType() == 6)) {
			// With forward false, local 1 against server 3 or 6 fails without touching result[0].
			success = false;
		} else if ((local.getUpdateType() == 2)
				&& (serv.getUpdateType() == 2)) {
        	result[0] = mergeValues(local, serv);
        	success = true;
        }
        
		else if ((!forward) && (local.getUpdateType() == 2)
				&& (serv.getUpdateType() == 3 || serv.getUpdateType() == 6)) {
			success = false;
		} else if ((local.getUpdateType() == 3 || local.getUpdateType() == 6)
				&& (serv.getUpdateType() == 3 || serv.getUpdateType() == 6)) {
        	// When both sides are 3 or 6, the result is rebuilt from the server's identifiers and
        	// typed 3, even if both were 6.
        	result[0] = new SyncItem2(serv.getParentFolderId(), serv.getSyncId(), serv
					.getLocalChangeCount(), serv.getRemoteChangeCount(), serv.getDataType());
			result[0].setUpdateType(3);
			success = true;
        } else if (forward) {
        	result[0] = mergeValues(local, serv);
        	success = true;
        } else {
        	log.severe("Update type " + local.getUpdateType() + " unknown.");
        }
		
		// Widens the result's local change range to cover the local change: local count 7 and
		// start 3 against a result with 5 and 4 gives 7 and 3. This also runs after a failing
		// branch when the caller passed a non-null result[0].
		if ((result[0] != null) && (local != null)) {
			if (local.getLocalChangeCount() > result[0].getLocalChangeCount())
				result[0].setLocalChangeCount(local.getLocalChangeCount());
			if (local.getLocalChangeCountStart() < result[0].getLocalChangeCountStart())
				result[0].setLocalChangeCountStart(local.getLocalChangeCountStart());
		}

		return success;
	}
}
