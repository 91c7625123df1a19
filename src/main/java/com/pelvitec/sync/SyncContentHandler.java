/*
 * Extends the base sync content handler with package counting, a lock-guarded pending-transaction
 * counter, and task-based processing of received packages. notifyListeners records the current
 * package, beginTransaction with session -1 counts and logs it, and commitTransaction clears it.
 * processWholeSyncPackage deserializes a package and either queues a PROCESS_SYNC_ITEM task or
 * runs it at once. Each such task calls the package's processReceivedData once and schedules the
 * next PROCESS_SYNC_ITEM or an END_PROCESS_SYNC_DATA task. A delivery failure asking for a
 * connection reset schedules a disconnect.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.Z7.service.account.SyncDataStore;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.provisioning.PacketHeader;

import java.util.ArrayList;
import java.util.List;

public class SyncContentHandler extends BaseSyncContentHandler {

    private final ClientContext host;

    private final SyncDataStore filter;

    /**
     * Packages counted in the current run: set to 1 at the first non-empty package of a run and
     * incremented after that.
     */
    int receivedCount;

    /**
     * True when the next non-empty package starts a new run. It takes the package's end-of-data
     * flag after each count, and while it is true commitTransaction resets receivedCount to 0.
     */
    public boolean first;

    SyncPackage currentPackage;

    /**
     * Guards only pendingTransactions, apart from the object monitor used by the synchronized
     * methods, so the counter can change while another thread holds that monitor.
     */
    private final Object lock;

    public SyncContentHandler(ClientContext context, short contentType, SyncMarker marker,
            SyncDataStore filter, SyncServiceInfo syncService, TransactionLog deliveryLog,
            boolean flushOnClose) {

        super(contentType, marker, filter, syncService, deliveryLog, flushOnClose);

        receivedCount = 0;
        this.first = true;

        host = context;
        this.filter=filter;
        lock = new Object();
    }

    public synchronized Result beginTransaction(int sessionId) {
        // Session -1 is the only case that counts the package, and it dereferences currentPackage,
        // so notifyListeners must have set it since the last commit. Example: packages that are
        // not end-of-data count 1, 2, 3. When the third reports end-of-data, first becomes true
        // and the next package restarts at 1.
        if (sessionId == -1) {
            List items = currentPackage.getItems();
            int size = (items == null ? 0 : items.size());
            if (size != 0) {
                if (first) {
                    receivedCount = 1;
                }
                else {
                    receivedCount++;
                }
                first = currentPackage.isEndOfData();
            }

            Z7Logger.info("SDSyncContentHandlerImpl", "current package flags:" + currentPackage.getPackageFlags()
                    + " size=" + size + " remaining=" + currentPackage.getRemainingItemCount()
                    + ", received packages:" + receivedCount);
        }

        return super.beginTransaction(sessionId);
    }

    protected int beginPending() {
        synchronized (lock) {
            return ++pendingTransactions;
        }
    }

    protected int endPending() {
        synchronized (lock) {
            return --pendingTransactions;
        }
    }

    public boolean hasPendingTransactions() {
        synchronized (lock) {
            return pendingTransactions > 0;
        }

    }

    /**
     * Stores the package after the base listeners run, under the same monitor as beginTransaction
     * and commitTransaction.
     */
    public synchronized void notifyListeners(SyncPackage sp) {
        super.notifyListeners(sp);
        this.currentPackage = sp;
    }

    public Result commitTransaction() {
        synchronized (this) {
            currentPackage = null;
            if (first) {
                receivedCount = 0;
            }
        }

        return super.commitTransaction();
    }

    /**
     * Checks whether the delivery log holds an entry whose item is accepted by the filter.
     */
    public boolean needsRefresh() {
        TransactionLog deliveryLog = getDeliveryLog();
        if (deliveryLog == null) {
            return false;
        }

        // Checks only entries whose location attribute equals 1 or 2, and the first accepted match
        // ends the scan; those entries must hold a SyncItem2 under ATTR_PRODUCT, since it is cast
        // and dereferenced.
        List entries = deliveryLog.getLog((short) 0);
        for (int i = 0; i < entries.size(); i++) {
            FeedEntry entry = (FeedEntry)entries.get(i);
            if (2 == entry.getInt(Z7Base.ATTR_LOCATION, 0) ||
                    1 == entry.getInt(Z7Base.ATTR_LOCATION, 0)) {
                SyncItem2 item = (SyncItem2)entry.get(Z7Base.ATTR_PRODUCT);
                if (filter.isValidStatus(item.getUpdateType())) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean processItem(SDTask syncTask) {
        return processItemOrRetry(syncTask, false);
    }

    /**
     * Calls processReceivedData once, with results[0] as its result holder. When nothing is added,
     * flushLists gets the removed lists and sequence number, and an END_PROCESS_SYNC_DATA task
     * follows at priority 0. Otherwise a PROCESS_SYNC_ITEM task with the same package, lists and
     * sequence number follows at priority 1, and a failure from this step replaces the default
     * result.
     */
    public boolean processItemOrRetry(SDTask syncTask, boolean retry) {
        boolean added = true;
        Result result = Result.SUCCESS;
        Result[] results = {result};

        // task slots: 7 removed items, 8 item results, 9 package, 10 sequence number, 11 default result
        List[] removedItems = (List[])syncTask.get(7);
        SyncItemResult[] syncItemResults = (SyncItemResult[])syncTask.get(8);
        Object userObject = syncTask.get(3);
        int previousResult = syncTask.getIntValue(10);
        Result defaultResult = (Result)syncTask.get(11);
        SyncPackage sp = (SyncPackage)syncTask.get(9);

        SDTask task = null;
        int queuePriority;
        Z7Logger.info("SDSyncContentHandlerImpl", "processing one sync item");
        added = sp.processReceivedData(this, results, removedItems, syncItemResults);

        if (!added) {
            flushLists(userObject, previousResult, removedItems);
            task = new SDTask(SdTaskType.END_PROCESS_SYNC_DATA, syncTask.getAccount());
            Z7Logger.info("SDSyncContentHandlerImpl", "end process all sync data");
            queuePriority = 0;
        }
        else {
            Result finalResult = Result.isFailure(results[0]) ? results[0] : defaultResult;

            task = new SDTask(SdTaskType.PROCESS_SYNC_ITEM, syncTask.getAccount());

            task.put(7, removedItems);
            task.put(8, syncItemResults);
            task.put(10, Integer.valueOf(previousResult));
            task.put(11, finalResult);
            task.put(9, sp);

            queuePriority = 1;
        }

        // A retry that added nothing schedules no follow-up. Every other case copies the priority
        // and slots 2, 3, 4 and 6 from the incoming task.
        if (!retry || added) {
            task.setPriority(syncTask.getPriority());
            task.setIntValue(2, (short) syncTask.getIntValue(2));
            task.put(3, syncTask.get(3));
            task.put(4, (PacketHeader)syncTask.get(4));
            task.put(6, Integer.valueOf(syncTask.getIntValue(6)));

            host.getTaskManager().schedule(task, queuePriority);
        }

        return added;
    }

    /**
     * Processes a whole sync package in the current thread.
     */
    public synchronized Result processWholeSyncPackage(Object folder, byte[] hr, int choice,
            SDTask syncTask) {

        Result result = Result.SUCCESS;

        Z7Logger.info("SDSyncContentHandlerImpl", "start to process whole sync package");

        // The sequence number comes from the session's limited count for this choice and is
        // carried in slot 10 to follow-up item tasks.
        int seqNum = session.getLimitedCount(choice);

        SyncPackage p = new SyncPackage(this, (short) 0, seqNum, syncMap
                .getItemCount());

        if (p == null) {
            result = Result.OUT_OF_MEMORY;
        }
        else {

            p.setUserObject(folder);
            result = p.deserialize(hr);

            if (Result.isSuccess(result)) {
                List[] remove = new ArrayList[1];
                SyncItemResult[] ret = {null};

                SDTask task = new SDTask(SdTaskType.PROCESS_SYNC_ITEM, syncTask.getAccount());
                task.setPriority(syncTask.getPriority());
                task.setIntValue(2, (short) syncTask.getIntValue(2));
                task.put(3, syncTask.get(3));
                task.put(4, (PacketHeader)syncTask.get(4));
                task.put(6, Integer.valueOf(syncTask.getIntValue(6)));

                task.put(7, remove);
                task.put(8, ret);
                task.put(10, Integer.valueOf(seqNum));
                task.put(11, result);
                task.put(9, p);

                List items = p.getItems();
                // More than one item goes through the task manager's queue and returns
                // IN_PROGRESS. Zero or one item is handled in this thread in retry mode, returning
                // IN_PROGRESS if something was added and SUCCESS otherwise.
                if (items != null && items.size() > 1) {
                    host.getTaskManager().enqueue(task);
                    result = Result.IN_PROGRESS;
                }
                else {
                    boolean toContinue = processItemOrRetry(task, true);
                    result = toContinue ? Result.IN_PROGRESS : Result.SUCCESS;
                }
            }
        }

        return result;
    }

    protected synchronized void onDeliveryFailed(Object object, Result result) {
        super.onDeliveryFailed(object, result);

        // Only RESET_CONNECTION schedules the disconnect, after the base class has handled the
        // failure.
        if (Result.RESET_CONNECTION.equals(result)) {
            Z7Logger.info("SDSyncContentHandlerImpl", "Attempting to reset connection");
            host.getConnectionManager().scheduleDisconnect(false);
        }
    }

    /**
     * Ignores serviceId and calls the base requestRefresh; because this class's final
     * requestRefresh calls this with 0, subclasses change refresh behaviour by overriding this
     * method.
     */
    public Result pruneFolderItems(int serviceId) {

        return super.requestRefresh();
    }

    public final Result requestRefresh() {
        return pruneFolderItems(0);
    }

}
