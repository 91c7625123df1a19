package com.pelvitec.Z7.service.reporting;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.record.IntPairRecord;
import com.pelvitec.report.Dispatcher;
import com.pelvitec.report.Lifecycle;
import com.pelvitec.report.Recordable;
import com.pelvitec.report.protocol.ReportChannel;
import com.pelvitec.report.protocol.ResultListener;
import com.pelvitec.token.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class handle and execute each transfer from {@link SDTask} through provided {@link ReportChannel} channel
 * class and report each failure or success to {@link Lifecycle}.
 * 
 */
public class SchedulerReportExecutor implements Dispatcher, ResultListener {

    Recordable source;
    ReportChannel sender;
    /**
     * A TreeMap iterates types in ascending order, the same order the records were read in. That
     * lets the n-th key match the n-th type batch in a failure reply.
     */
    Map batches = new TreeMap();
    List currentBatch;
    private final Z7Account account;
    private final TaskManager taskQueue;
    
    private Lifecycle listener;
    /**
     * Static: every executor shares it, and each process() call overwrites it.
     */
    private static int pendingCount;

    public SchedulerReportExecutor(Z7Account account, TaskManager queue) {
        this.account = account;
        this.taskQueue = queue;
    }

    @Override
    public synchronized void process(ReportChannel channel, Recordable source, Lifecycle listener) {
        this.sender = channel;
        this.sender.addListener(this);
        this.source = source;
        this.listener = listener;
        pendingCount = source.size();
        Z7Logger.fine("SchedulerReportExecutor", "Records count to send " + pendingCount);
        scheduleTransfer();
    }

    /**
     * Runs one transfer, streaming records through {@link ReportStreamWriter}.
     */
    public synchronized void executeTransfer(SDTask task) {
        Z7Logger.fine("SchedulerReportExecutor", "Start execution...");
        Map param = new HashMap();
        param.put("token", task.getId());

        try {
            param.put("writer", new ReportStreamWriter(this));
            // A refused execute is recorded as 10003 FAILURE. The finally block always resets
            // sender and source, so the next transfer reopens the cursor.
            if (!sender.execute(param)) {
                task.setParam(10003, Result.FAILURE);
            }
        } catch (Exception e) {
            Z7Logger.fine("SchedulerReportExecutor", "Exception was during transfer entries...");
            e.printStackTrace();
            clearBatches();
            task.setParam(10003, Result.FAILURE);
        } finally {
            sender.reset();
            source.reset();
        }
    }

    /** Method to schedule {@link SDTask} for report transfer. */
    private void scheduleTransfer() {
        SDTask task = new SDTask(SdTaskType.REPORT_TRANSFER, account);
        task.setParam(1, new ReportExecutionRunnable(this, task));
        task.setFlags(1);
        taskQueue.submit(task);
    }

    /** method which handle failure response on transferred data. */
    @Override
    public synchronized void onFailure(Object result) { // server's answer
        IntPairRecord r = (IntPairRecord)result;
        if (r != null) {
            Z7Logger.fine("SchedulerReportExecutor", "Transfer not success! result - " + r);
            // index is the position of the failed type batch, and delta is the position inside it.
            // A delta of -1 acknowledges nothing. Types before index are acknowledged in full, and
            // the failed type up to records.get(delta) inclusive. For batches {1:[10,20,30],
            // 2:[40,50]}, the reply (1,0) deletes type 1 up to 30 and type 2 up to 40.
            int index = r.getFirstInt();
            int delta = r.getSecondInt();
            Map toSend = new HashMap();
            if (delta != -1) {
                // acknowledge the records before the failed position
                int n = 0;
                for (Byte type: (Set<Byte>) batches.keySet()) {
                    List records = (List) batches.get(type);
                    if (n == index) {
                        toSend.put(type, records.get(delta));
                    } else if (n < index) {
                        toSend.put(type, records.get(records.size() - 1)); // last record succeeded
                    }
                    n++;
                }
                source.indexOf(toSend);
            }
            source.reset(); // reset the read cursor
        }
        clearBatches();
        if (listener != null) {
            listener.stop();
        }
    }

    /** method which handle success response on transferred data. */
    @Override
    public synchronized void onSuccess(Object result) {
        IntPairRecord r = (IntPairRecord)result;
        if (r != null) {
            Z7Logger.fine("SchedulerReportExecutor", "Transfer success!");
            Map toSend = new HashMap();
            for (Byte type: (Set<Byte>) batches.keySet()) {
                List records = (List) batches.get(type);
                // Lists hold dates in ascending order, so the last entry is the newest one sent
                // for that type.
                toSend.put(type, records.get(records.size() - 1)); // last record succeeded
            }
            pendingCount -= source.indexOf(toSend); //acknowledged records count
        }
        clearBatches(); // free 'batches' for next transfer
        // Transfers are rescheduled until the acknowledged total brings pendingCount to 0 or
        // below. Then complete() is called.
        if (pendingCount > 0) { // sent not all pending records, reschedule some more transfers
            Z7Logger.fine("SchedulerReportExecutor", "There is at least " + pendingCount + " more to send. Executing transfer.");
            scheduleTransfer();
        } else {
            Z7Logger.fine("SchedulerReportExecutor", "There are no records to transfer left. Stop transfer.");
            if (listener != null) {
                listener.complete();
            }
        }
    }

    private void clearBatches() {
        // currentBatch is one of these lists, so it is emptied here too.
        for (Byte type: (Set<Byte>) batches.keySet()) {
            ((List) batches.get(type)).clear();
        }
        batches.clear();
        if (currentBatch != null) {
            currentBatch.clear();
            currentBatch = null;
        }
    }
}
