package com.pelvitec.sync;

/**
 * The interface to implement to define how two changes of the same item
 * should be merged.
 */
public interface ChangeMerger {
	/**
	 * Merge the two changes and put the result in result.
	 * 
	 * @param itemType
	 *            the type of the items being merged.
	 * @param local
	 *            the first change to merge.
	 * @param serv
	 *            the second change to merge
	 * @param result
	 *            the array receiving the merged change in index 0
	 * @param forward
	 *            selects how combinations of update types that are not
	 *            handled explicitly are resolved
	 * @return true if the merge was success
	 */
	public boolean merge(short itemType, SyncItem2 local, SyncItem2 serv,
			SyncItem2[] result, boolean forward);
}
