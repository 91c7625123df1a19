package com.pelvitec.Z7.service.reporting;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.provisioning.StreamWrapper;
import com.pelvitec.analytics.report.record.Record;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Implementation of {@link StreamWrapper} interface that writes records taken from the source to the channel
 * started on the provided {@link OutputStream}.<br>
 * It also collects, per record type, the dates of the written records.
 * 
 */
class ReportStreamWriter implements StreamWrapper {
    final SchedulerReportExecutor owner;

    ReportStreamWriter(SchedulerReportExecutor executor) {
        owner = executor;
    }

    @Override
    public void wrap(OutputStream os) {
        long now = System.currentTimeMillis();
        // Nothing is written or collected unless the channel starts.
        if (owner.sender.start(os)) {
            byte type = -1;
            while (true) {
                Record rec = owner.source.current();
                // Reading stops at the first record the sender refuses. That record is not added
                // to batches, so only accepted records are acknowledged later.
                if (!owner.sender.add(rec)) {
                    break;
                }
                // A new list starts on each change of type. Reads are ordered by type, so each
                // type gets one list.
                if (type != rec.getType()) {
                    type = rec.getType();
                    owner.currentBatch = new ArrayList();
                    owner.batches.put(type, owner.currentBatch);
                }
                owner.currentBatch.add(rec.getStartNanos());
            }
            owner.sender.finish();
            // Closes the cursor and clears reading, so accept() can flush again.
            owner.source.reset(); // reading ends here
            Z7Logger.fine("SchedulerReportExecutor", "Package create took - " + (System.currentTimeMillis() - now));
        }
    }
}
