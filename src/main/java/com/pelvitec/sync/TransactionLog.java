package com.pelvitec.sync;

import com.pelvitec.constants.ContactFields;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import app.logging.TagLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one list of log entries per store type. Each entry holds LOG_STATE (0 none, 1 pending, 2
 * send pending, 3 error) and LOG_ITEM. All lists live in one FeedEntry stored under "tx_logs".
 */
public class TransactionLog {
    private static final TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7LogChangeMerger");
    private FeedEntry txLogs;
    private ChangeMerger merger;
    private Map store;

    public TransactionLog(Map txStore, ChangeMerger merger) {
        this.merger = merger;

        // Without a map the log lives only in a private HashMap. An existing "tx_logs" entry is
        // reused, so earlier logs survive.
        if (txStore != null) {
            this.store = txStore;
        } else {
            this.store = new HashMap();
        }
        this.txLogs = (FeedEntry) this.store.get("tx_logs");
        if (this.txLogs == null) {
            this.txLogs = new FeedEntry();
            this.store.put("tx_logs", txLogs);
        }
    }

    /**
     * Calculates an aggregated list of logs from the previous log and the
     * current log. Duplicates logs need to be merged. If we find anymore than
     * one log that maps to a given native id we merge the changes.
     *
     * @param dataType
     *            - the store type
     * @param log
     *            - the current change to be logged
     * @return Result
     */

    public Result logChange(short dataType, SyncItem2 log) {
        Result rc = Result.SUCCESS;

        // logs[0] is an in/out slot that merger.merge may replace with the merged change or set to
        // null.
        SyncItem2 logs[] = { log };
        ArrayList log_list = getOrCreateLog(dataType);

        int isDupeIdx[] = { -1 };
        boolean isDupe = false;
        // look for pending duplicates on matching id
        isDupe = findDuplicate(log_list, log, isDupeIdx);

        // a single earlier pending change with the same id: try to merge with it
        if (!isDupe && -1 != isDupeIdx[0]) {
            // Get the previous entry in the log list using this index
            FeedEntry last_log = (FeedEntry) log_list.get(isDupeIdx[0]);
            final SyncItem2 old_log = (SyncItem2) last_log.get(ContactFields.LOG_ITEM);

            // Exactly one pending match. If the merge fails, the old entry stays and the new
            // change is appended at the end.
            if (this.merger.merge(dataType, old_log, log, logs,
                    false)) {
                // The merged change is inserted at the position of the earlier entry
                // and the earlier entry is removed from the log list
                isDupe = true;
                // The old entry is removed before the insert below, so the merged entry takes over
                // its index.
                log_list.remove(isDupeIdx[0]);
            }
        }
        // Look for changes in the error state on matching id:
        else {
            isDupe = false;
            int size = log_list.size(), i;

            for (i = 0; i < size; ++i) {
                FeedEntry loop_log = (FeedEntry) log_list.get(i);

                // Look only for changes in the error state
                if (3 == (loop_log.getInt(ContactFields.LOG_STATE, 0))) {
                    SyncItem2 log_item = (SyncItem2) loop_log
                            .get(ContactFields.LOG_ITEM);

                        // Use native id to map txlogs
                    if (log.getSyncId() == log_item.getSyncId()) {
                        // The merge result is ignored. The error entry is replaced at its index by
                        // logs[0], which goes back to pending.
                        this.merger.merge(dataType, log_item, log, logs, true);
                        isDupe = true;
                        isDupeIdx[0] = i;
                        log_list.remove(isDupeIdx[0]);
                        break;
                    }
                }
            }
        }

        // Append change into local log space and store list
        if (null != logs[0]) {
            FeedEntry logItem = new FeedEntry();

            // Every logged change, merged or not, starts in state 1.
            logItem.put(ContactFields.LOG_STATE, new Integer(1));
            logItem.put(ContactFields.LOG_ITEM, logs[0]);

            if (isDupe) // Dupes need to be inserted into the same location as
                        // the originals
                log_list.add(isDupeIdx[0], logItem);
            else
                // Otherwise its fine to append
                log_list.add(logItem);
        }
        else {
            TransactionLog.log.severe("Trying to log a null change to the transaction log, this would cause later spinning and invalid operation so ignoring");
        }

        // Needed because getOrCreateLog does not store a list it has just created.
        this.txLogs.put(dataType, log_list);

        rc = save();
        return rc;
    }

    public Result removeChange(short storeType, SyncItem2 log, int skipBeforeIndex) {
        Result rc;
        int[] matchIdx = { -1 };

        List log_list = getOrCreateLog(storeType);
        // Only the first entry at or after skipBeforeIndex that matches native id, change key and
        // data type is removed. save runs only when something is removed.
        if (findMatching(log_list, log, matchIdx, skipBeforeIndex)) {
            log_list.remove(matchIdx[0]);
            rc = save();
        } else {
            rc = Result.FAILED;
        }

        return rc;
    }

    public Result updateChangeState(short storeType, SyncItem2 log, int state, int skipBeforeIndex) {
        Result rc;
        int[] matchIdx = { -1 };

        List logList = getOrCreateLog(storeType);
        if (findMatching(logList, log, matchIdx, skipBeforeIndex)) {
            FeedEntry currentElement = (FeedEntry) logList.get(matchIdx[0]);
            currentElement.put(ContactFields.LOG_STATE, new Integer(state));
            rc = save();
        }
        else {
            rc = Result.FAILED;
        }
        return rc;
    }

    /**
     * Finds a change at the specified state starting at index i[0]
     *
     * @param storeType
     *            - the store type
     * @param state
     *            - the desired state
     * @param i
     *            - the index to start our search, passed back to indicate
     *            the last matched index position
     * @return SyncItem2 - the matching change or null
     */
    public SyncItem2 findChange(short storeType, int state, int[] i) {
        // i[0] is a cursor. On a hit it holds the match's index, so the caller must add one before
        // searching again. Example: entries in states 1, 2, 1 with i[0] = 0 and state 1 give index
        // 0, and i[0] = 1 then gives index 2. On a miss it ends at the list size.
        SyncItem2 log_item = null;
        List log_list = getOrCreateLog(storeType);

        if (i[0] < log_list.size()) {
            int size = log_list.size();

            for (; i[0] < size; ++(i[0])) {
                FeedEntry loop_log = (FeedEntry) log_list.get(i[0]);

                if (state == loop_log.getInt(ContactFields.LOG_STATE, 0)) {
                    log_item = (SyncItem2) loop_log.get(ContactFields.LOG_ITEM);
                    break;
                }
            }
        }

        return log_item;
    }

    public boolean hasChangeState(short storeType, int stateTest) {
        boolean res = false;
        List logList = getOrCreateLog(storeType);

        int size = logList.size();
        for (int i = 0; i < size; ++i) {
            FeedEntry loop_log = (FeedEntry) logList.get(i);

            int state = loop_log.getInt(ContactFields.LOG_STATE, 0);
            if (stateTest == state) {
                res = true;
                break;
            }
        }

        return res;
    }

    public int countChangeState(short storeType, int stateMatch) {
        int count = 0;

        List log_list = getOrCreateLog(storeType);

        int size = log_list.size();
        for (int i = 0; i < size; ++i) {
            FeedEntry loop_log = (FeedEntry) log_list.get(i);

            int state = loop_log.getInt(ContactFields.LOG_STATE, 0);
            if (stateMatch == state) {
                ++count;
            }
        }

        return count;
    }

    // returns a list
    public List getLog(short storeType) {
        return getOrCreateLog(storeType);
    }

    // Clears all types of transactions from the log
    public Result clearAll() {
        Result rc = Result.SUCCESS;

        this.txLogs.clear();
        rc = save();

        return rc;
    }

    // Sets all the sending log items back to pending
    public boolean promotePending(short storeType) {
        // Entries change in place and save is not called here. The answer is true if any entry
        // went from state 2 to 1.
        boolean res = false;
        List log_list = getOrCreateLog(storeType);

        int size = log_list.size();
        for (int i = 0; i < size; ++i) {
            FeedEntry element = (FeedEntry) log_list.get(i);
            if (2 == (element.getInt(ContactFields.LOG_STATE, 0))) {
                element.put(ContactFields.LOG_STATE, new Integer(1));
                res = true;
            }
        }

        return res;
    }

    /**
     * Every entry with this native id goes back to pending, whatever its state, and takes rc as
     * its result code. save is not called.
     */
    public void markAcknowledged(short storeType, int nid, short rc) {
        List log_list = getOrCreateLog(storeType);

        int size = log_list.size();
        for (int i = 0; i < size; ++i) {
            FeedEntry element = (FeedEntry) log_list.get(i);
            SyncItem2 item = (SyncItem2) element.get(ContactFields.LOG_ITEM);

            if (nid == item.getSyncId()) {
                element.put(ContactFields.LOG_STATE, new Integer(1));
                item.setResultCode(rc);
            }
        }
    }

    /**
     * Finds a duplicate in a log list on a matching native id.
     * Only pending entries are considered.
     *
     * @return true if more than one pending entry matches; matchIdx receives
     *         the index of the first match
     */
    private boolean findDuplicate(List log_list, SyncItem2 log, int[] matchIdx) {
        boolean rc = false;

        matchIdx[0] = -1;
        int match_count = 0;

        // Stops once a second match is found. matchIdx keeps the first one.
        for (int i = 0, size = log_list.size(); i < size && match_count <= 1; ++i) {
            FeedEntry loop_log = (FeedEntry) log_list.get(i);
            if (loop_log.getInt(ContactFields.LOG_STATE, 0) == 1) {
                SyncItem2 log_item = (SyncItem2) loop_log.get(ContactFields.LOG_ITEM);

                if (log.getSyncId() == log_item.getSyncId()) {
                    ++match_count;
                    if (-1 == matchIdx[0])
                        matchIdx[0] = i;
                }
            }
        }

        // if there are 2 or more matching id's, the new dupe we are trying to
        // add is the 3rd or more item being added
        if (match_count > 1)
            rc = true;

        return rc;
    }

    /**
     * Looks for a matching log based on a specific sync item native id, change
     * key, and datatype, skipping index items as necessary (used for when you
     * want to seek past a certain point in the log)
     */
    private boolean findMatching(List logList, SyncItem2 log, int[] matchIdx, int skipBeforeIndex) {
        // skipBeforeIndex must not be negative. At or past the list size, it returns false with
        // matchIdx -1.
        boolean bmatch = false;
        matchIdx[0] = -1;

        // Start iterating through log looking for match
        if (skipBeforeIndex < logList.size()) {
            int size = logList.size();

            int i = skipBeforeIndex;
            for (; i < size; ++i) {
                FeedEntry loop_log = (FeedEntry) logList.get(i);

                SyncItem2 loop_log_item = (SyncItem2) loop_log.get(ContactFields.LOG_ITEM);
                if ((log.getSyncId() == loop_log_item.getSyncId()) &&
                        (log.getLocalChangeCount() == loop_log_item.getLocalChangeCount()) &&
                        (log
                                .getDataType() == loop_log_item
                                .getDataType())) {
                    bmatch = true;
                    matchIdx[0] = i;
                    break;
                }
            }
        }

        return bmatch;
    }

    //If the log list does not exists for the store type, then a new log list is created.
    public ArrayList getOrCreateLog(short storeType) {
        // A new list is not stored in txLogs. Changes to it are lost unless logChange puts it
        // back.
        ArrayList log_list = (ArrayList) this.txLogs.get(storeType);
        if (log_list == null) {
            log_list = new ArrayList();
        }
        return log_list;
    }

    //Puts the FeedEntry to the store
    public Result save() {
        // Only re-puts txLogs into the map and always reports success. Persistence is up to the
        // map's owner.
        this.store.put("tx_logs", txLogs);
        return Result.SUCCESS;
    }

    @Override
    public String toString() {
        List log_list;
        // Reports counts for store type 0 only.
        log_list = getOrCreateLog((short) 0);

        StringBuilder text = new StringBuilder();
        text.append("<txlog m_txStore.size=")
                .append(store.size())
                .append(" m_txLogs.size=")
                .append(txLogs.size())
                .append(" getLog(0).size=")
                .append(log_list != null ? log_list.size() : 0)
                .append(" getChangeCount(0, SYNC_STATE_NONE)=")
                .append(countChangeState((short) 0, 0))
                .append(" getChangeCount(0, SYNC_STATE_PENDING)=")
                .append(countChangeState((short) 0, 1))
                .append(" getChangeCount(0, SYNC_STATE_SEND_PENDING)=")
                .append(countChangeState((short) 0, 2))
                .append(" getChangeCount(0, SYNC_STATE_ERROR)=")
                .append(countChangeState((short) 0, 3))
                .append("/>");
        return text.toString();
    }

}
