/*
 * Keeps a per-content transaction log of pending local sync changes and tracks each entry's send
 * state. Each log is a list of IntArrayMap entries keyed by content id; every entry holds a
 * Z7SyncItem and an integer state (none, pending, send pending, error). New changes and failures
 * for the same item id are folded into existing entries through Z7LogChangeMerger, so an item
 * normally keeps one live entry. Methods that alter the log call commit, which writes the shared
 * log map back into the store map under KEY_TX_LOGS.
 */
package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Z7SyncTxLog {
	public static final String KEY_TX_LOGS = "tx_logs";
	private static final Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7LogChangeMerger");

	/**
	 * State codes stored in each entry; getInt reads a missing state as 0, which matches
	 * SYNC_STATE_NONE.
	 */
	private static final int SYNC_STATE_NONE = 0;
	private static final int SYNC_STATE_PENDING = 1;
	private static final int SYNC_STATE_SEND_PENDING = 2;
	private static final int SYNC_STATE_ERROR = 3;

	/**
	 * Map passed in by the caller (or a new HashMap when null); the log map is stored in it under
	 * KEY_TX_LOGS.
	 */
	private Map m_txStore;
	/**
	 * Content id to ArrayList of log entries; the same object held in m_txStore, so changes to
	 * entries in place show through the store.
	 */
	private IntArrayMap m_txLogs;
	
	private Z7LogChangeMerger m_logChangeMerger;

	@SuppressWarnings("unchecked")
	public Z7SyncTxLog(Map txStore, Z7LogChangeMerger logChangeMerger) {
		m_logChangeMerger = logChangeMerger;
		if (txStore != null) {
			m_txStore = txStore;
		} else {
			m_txStore = new HashMap();
		}
		// Reuses a log map already present in the store, so a second instance built on the same
		// store sees the same lists.
		if ((m_txLogs = (IntArrayMap) m_txStore.get(KEY_TX_LOGS)) == null) {
			m_txLogs = new IntArrayMap();
			m_txStore.put(KEY_TX_LOGS, m_txLogs);
		}
	}

	@SuppressWarnings("unchecked")
	public Z7Result logChange(short contentId, Z7SyncItem changeObj) {
		IntArrayMap logEntry;
		Z7SyncItem prevChangeObj;

		Z7SyncItem[] changeObjToLog = new Z7SyncItem[] { changeObj };
		ArrayList txLog = getLog(contentId);
		boolean needs_replacement = false;
		int[] firstChangeIndex = { -1 };

		// Only allow one pending change per object
		if (!hasMultiplePendingChanges(txLog, changeObj, firstChangeIndex)
				&& firstChangeIndex[0] != -1) {
			IntArrayMap prevLogEntry = (IntArrayMap) txLog.get(firstChangeIndex[0]);
			prevChangeObj = (Z7SyncItem) prevLogEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

			// When the merger accepts, the old pending entry is removed and the merged result is
			// inserted at the same index, so the log order holds.
			if (m_logChangeMerger.merge(contentId, prevChangeObj,
					changeObj, changeObjToLog, false)) {
				txLog.remove(firstChangeIndex[0]);
				needs_replacement = true;
			}
		} else {
			// Search for prior failed changes to this object which have
			// already been logged
			int count = txLog.size();
			// Only the first error entry with a matching id is merged, then the loop stops. Its
			// index is kept so the merged change takes its place in the list.
			for (int i = 0; i < count; i++) {
				logEntry = (IntArrayMap) txLog.get(i);

				if (SYNC_STATE_ERROR == logEntry.getInt(
						Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, 0)) {
					prevChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
					if (changeObj.getId() == prevChangeObj.getId()) {
						// The merger's boolean result is not checked here, so the error entry is
						// always replaced.
						m_logChangeMerger.merge(contentId, prevChangeObj,
								changeObj, changeObjToLog, true);
						
						firstChangeIndex[0] = i;
						txLog.remove(firstChangeIndex[0]);
						needs_replacement = true;
						break;
					}
				}
			}
		}

		// Add the proposed change to the log
		if (changeObjToLog[0] != null) {
			logEntry = new IntArrayMap();
			logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(SYNC_STATE_PENDING));
			logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM, changeObjToLog[0]);

			if (needs_replacement) {
				txLog.add(firstChangeIndex[0], logEntry);
			} else {
				txLog.add(logEntry);
			}
		} else {
			m_logger.error("Trying to log a null change to the transaction log, this would cause later spinning and invalid operation so ignoring");
		}
		// Needed because getLog returns a new list that is not stored when the content has no log
		// yet.
		m_txLogs.put(contentId, txLog);

		return commit();
	}

	/**
	 * Removes the first entry at or after startIndex whose item matches id and both change counts.
	 * Returns not found otherwise.
	 */
	public Z7Result removeChange(short contentId, Z7SyncItem changeObj,
			int startIndex) {
		int[] index = { -1 };

		List txLog = getLog(contentId);
		Z7Result result;
		if (hasChangeObj(txLog, changeObj, index, startIndex)) {
			txLog.remove(index[0]);
			result = commit();
		} else {
			result = Z7Result.Z7_E_NOT_FOUND;
		}

		return result;
	}

	/**
	 * startIndex is in/out. Searches from it for the first entry with syncId, and on success
	 * rewrites it to that entry's index, so a caller can resume after it with index + 1. A start
	 * outside 0..size-1 returns not found and leaves both arrays unchanged.
	 */
	public Z7Result getChange(short contentId, int syncId,
			Z7SyncItem[] changeObj, int[] startIndex) {
		List txLog = getLog(contentId);
		IntArrayMap logEntry;
		Z7SyncItem curChangeObj;

		if (startIndex[0] >= 0 && startIndex[0] < txLog.size()) {
			int i = startIndex[0];
			int count = txLog.size();
			for (; i < count; i++) {
				logEntry = (IntArrayMap) txLog.get(i);
				curChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

				if (syncId == curChangeObj.getId()) {
					changeObj[0] = curChangeObj;
					startIndex[0] = i;

					return Z7Result.Z7_OK;
				}
			}
		}
		return Z7Result.Z7_E_NOT_FOUND;
	}

	/**
	 * Scans from the end, so with entries for id 5 at indexes 1 and 4, index 4 is returned.
	 */
	public Z7Result getMostRecentChange(short contentId, int syncId,
			Z7SyncItem[] changeObj) {
		List txLog = getLog(contentId);

		if (txLog.size() > 0) {
			IntArrayMap logEntry;
			Z7SyncItem curChangeObj;

			for (int i = txLog.size() - 1; i >= 0; i--) {
				logEntry = (IntArrayMap) txLog.get(i);
				curChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

				if (syncId == curChangeObj.getId()) {
					changeObj[0] = curChangeObj;
					return Z7Result.Z7_OK;
				}
			}
		}
		return Z7Result.Z7_E_NOT_FOUND;
	}

	/**
	 * Matches like removeChange, on id plus local and remote change counts. Only the first match
	 * is updated.
	 */
	public Z7Result setState(short contentId, Z7SyncItem changeObj,
			int itemState, int startIndex) {
		int[] index = { -1 };
		List txLog = getLog(contentId);
		Z7Result result;

		if (hasChangeObj(txLog, changeObj, index, startIndex)) {
			IntArrayMap logEntry = (IntArrayMap) txLog.get(index[0]);
			logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(itemState));
			result = commit();
		} else {
			result = Z7Result.Z7_E_NOT_FOUND;
		}

		return result;
	}

	/**
	 * Returns 0 (none) when no entry matches, the same as an entry whose state is none.
	 */
	public int getState(short contentId, Z7SyncItem changeObj, int startIndex) {
		int syncItemState = 0;
		int[] index = { -1 };
		List txLog = getLog(contentId);

		if (hasChangeObj(txLog, changeObj, index, startIndex)) {
			IntArrayMap logEntry = (IntArrayMap) txLog.get(index[0]);
			syncItemState = logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, 0);
		}

		return syncItemState;
	}

	/**
	 * logIndex is in/out. On a match it is left at that entry's index. When nothing matches from a
	 * start below the size, it ends equal to the log size.
	 */
	public Z7SyncItem getFirstChange(short contentId, int itemState,
			int[] logIndex) {
		List txLog = getLog(contentId);
		Z7SyncItem syncItem;

		if (logIndex[0] < txLog.size()) {
			int count = txLog.size();
			for (; logIndex[0] < count; logIndex[0]++) {
				IntArrayMap logEntry = (IntArrayMap) txLog.get(logIndex[0]);
				if (itemState == logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE,0)) {
					syncItem = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
					return syncItem;
				}
			}
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public Z7Result logError(short contentId, Z7SyncItem changeObj,
			Z7Error errorObj) {
		int[] index = { -1 };
		List txLog = getLog(contentId);

		if (hasChangeObj(txLog, changeObj, index, 0)) {
			int i, count;
			IntArrayMap logEntry;
			Z7SyncItem syncItem;
			List mergedList = new ArrayList();
			int syncItemStateToLog = SYNC_STATE_ERROR;

			logEntry = (IntArrayMap) txLog.get(index[0]);
			Z7SyncItem[] syncItemToLog = (Z7SyncItem[]) new Z7SyncItem[] {
					(Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM)
			};

			// Search for snapshotted changes that can be merged into the
			// current change
			for (i = index[0] + 1, count = txLog.size(); i < count; i++) {
				logEntry = (IntArrayMap) txLog.get(i);

				if (SYNC_STATE_SEND_PENDING == logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, 0)) {
					syncItem = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
					if (syncItem.getId() == changeObj.getId()) {
						m_logChangeMerger.merge(contentId, syncItemToLog[0],
								syncItem, syncItemToLog, true);
						syncItemStateToLog = SYNC_STATE_ERROR;
						mergedList.add(new Integer(i));
					}
				}
			}

			// Search for pending changes that can be merged into the
			// current change
			for (i = index[0] + 1, count = txLog.size(); i < count; i++) {
				logEntry = (IntArrayMap) txLog.get(i);

				if (SYNC_STATE_PENDING == logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, 0)) {
					syncItem = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
					if (syncItem.getId() == changeObj.getId()) {
						m_logChangeMerger.merge(contentId, syncItemToLog[0],
								syncItem, syncItemToLog, true);
						syncItemStateToLog = SYNC_STATE_PENDING;
						mergedList.add(new Integer(i));
						break;
					}
				}
			}

			logEntry = (IntArrayMap) txLog.get(index[0]);
			logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(syncItemStateToLog));
			logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM, syncItemToLog[0]);
			// The error object is attached only when the entry stays in error.
			if (SYNC_STATE_ERROR == syncItemStateToLog) {
				logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ERROR, errorObj);
			}

			// Remove all of the merged instances
			Collections.sort(mergedList);
			for (i = mergedList.size() - 1; i >= 0; i--) {
				txLog.remove(((Integer) mergedList.get(i)).intValue());
			}

			return commit();
		}

		return Z7Result.Z7_E_NOT_FOUND;
	}

	public boolean hasChanges(short contentId, int itemState) {
		List txLog = getLog(contentId);

		int count = txLog.size();
		for (int i = 0; i < count; i++) {
			IntArrayMap logEntry = (IntArrayMap) txLog.get(i);
			if (itemState == logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, 0)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts entries in the given state, so getChangeCount(id, SYNC_STATE_PENDING) is 2 when two
	 * entries are pending.
	 */
	public int getChangeCount(short contentId, int itemState) {
		int changeCount = 0;
		List txLog = getLog(contentId);

		for (int i = 0, count = txLog.size(); i < count; i++) {
			IntArrayMap logEntry = (IntArrayMap) txLog.get(i);
			if (itemState == logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE,0)) {
				changeCount++;
			}
		}

		return changeCount;
	}

	/**
	 * Returns the live list when one exists, so edits by the caller change the stored log, or a
	 * new empty list that is not stored.
	 */
	public List getAllChanges(short contentId) {
		return getLog(contentId);
	}

	/**
	 * Drops the logs of all content ids, then commits the emptied map.
	 */
	public Z7Result obliterate() {
		m_txLogs.clear();
		return commit();
	}

	/**
	 * Moves every send-pending entry back to pending, for example after a send did not complete.
	 * Returns whether any were moved. It does not call commit.
	 */
	public boolean resetPendingSends(short contentId) {
		boolean pendingSendsFound = false;
		List txLog = getLog(contentId);
		int count = txLog.size();
		for (int i = 0; i < count; i++) {
			IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

			if (SYNC_STATE_SEND_PENDING == logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, 0)) {
				logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(SYNC_STATE_PENDING));
				pendingSendsFound = true;
			}
		}

		return pendingSendsFound;
	}

	/**
	 * Sets every entry with syncId to pending, whatever its prior state. Returns true if any
	 * matched. It does not call commit.
	 */
	public boolean resetForResendToRemote(short contentId, int syncId) {
		boolean pendingSendsFound = false;
		List txLog = getLog(contentId);

		int count = txLog.size();
		for (int i = 0; i < count; i++) {
			IntArrayMap logEntry = (IntArrayMap) txLog.get(i);

			Z7SyncItem curChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
			if (syncId == curChangeObj.getId()) {
				logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(SYNC_STATE_PENDING));
				pendingSendsFound = true;
			}
		}

		return pendingSendsFound;
	}

	/**
	 * Same as the two-argument form, but also overwrites each matching item's remote change count.
	 * That count is part of the match key used by hasChangeObj, so later lookups must use the new
	 * count.
	 */
	public void resetForResendToRemote(short contentId, int syncId,
			short nRemoteChangeCount) {
		List txLog = getLog(contentId);
		int count = txLog.size();
		for (int i = 0; i < count; i++) {
			IntArrayMap logEntry = (IntArrayMap) txLog.get(i);
			Z7SyncItem curChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
			if (syncId == curChangeObj.getId()) {
				logEntry.put(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, new Integer(SYNC_STATE_PENDING));
				curChangeObj.setRemoteChangeCount(nRemoteChangeCount);
			}
		}
	}

	/**
	 * Counts pending entries with the same id, stopping once a second is found, and records the
	 * first one's index. Returns true only for two or more. For example, pending matches at 3 and
	 * 7 give index 3 and true.
	 */
	private boolean hasMultiplePendingChanges(List txLog, Z7SyncItem changeObj, int[] firstChangeIndex) {
		int prevItemState;
		Z7SyncItem prevChangeObj;
		int numInstances = 0;

		firstChangeIndex[0] = -1;
		int count = txLog.size();
		for (int i = 0; i < count && numInstances <= 1; i++) {
			IntArrayMap logEntry = (IntArrayMap) txLog.get(i);
			if ((prevItemState = logEntry.getInt(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, 0)) == SYNC_STATE_PENDING) {
				prevChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
				if (changeObj.getId() == prevChangeObj.getId()) {
					numInstances++;
					if (firstChangeIndex[0] == -1) {
						firstChangeIndex[0] = i;
					}
				}
			}
		}

		return (numInstances > 1);
	}

	/**
	 * Finds the first entry from startIndex whose item has the same id, local change count and
	 * remote change count. Id alone is not enough, so an older version of the same item is not
	 * matched.
	 */
	private boolean hasChangeObj(List txLog, Z7SyncItem changeObj, int[] index, int startIndex) {
		Z7SyncItem prevChangeObj;

		index[0] = -1;
		if (startIndex < txLog.size()) {
			for (int i = startIndex, count = txLog.size(); i < count; i++) {
				IntArrayMap logEntry = (IntArrayMap) txLog.get(i);
				prevChangeObj = (Z7SyncItem) logEntry.get(Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);
				if (changeObj.getId() == prevChangeObj.getId()
						&& changeObj.getLocalChangeCount() == prevChangeObj
								.getLocalChangeCount()
						&& changeObj.getRemoteChangeCount() == prevChangeObj
								.getRemoteChangeCount()) {
					index[0] = i;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the tx log for the given content, or a new empty list if there is none
	 * @param contentId
	 * @return list of log entries to process
	 */
	public ArrayList getLog(short contentId) {
		ArrayList list = (ArrayList)m_txLogs.get(contentId);
		if(list == null) {
			return new ArrayList();
		}
		return list;
	}
	/**
	 * Stores the tx logs back into the supplied store
	 */
	public Z7Result commit(){
		// Always returns OK. Entries are edited in place, so this put mainly covers a store map
		// that was replaced or a log map that was just created.
		m_txStore.put(KEY_TX_LOGS,m_txLogs);
		return Z7Result.Z7_OK;
	}	
	
	@Override
	public String toString() {
		List txLog = getLog((short)0);
		return  "<txlog" +
				" m_txStore.size="+m_txStore.size()+
				" m_txLogs.size="+m_txLogs.size()+
				" getLog(0).size="+(txLog!=null?txLog.size():0)+
				" getChangeCount(0, SYNC_STATE_NONE)="+getChangeCount((short) 0,SYNC_STATE_NONE)+
				" getChangeCount(0, SYNC_STATE_PENDING)="+getChangeCount((short) 0,SYNC_STATE_PENDING)+
				" getChangeCount(0, SYNC_STATE_SEND_PENDING)="+getChangeCount((short) 0,SYNC_STATE_SEND_PENDING)+
				" getChangeCount(0, SYNC_STATE_ERROR)="+getChangeCount((short) 0,SYNC_STATE_ERROR)+
				"/>";
	}	
}
