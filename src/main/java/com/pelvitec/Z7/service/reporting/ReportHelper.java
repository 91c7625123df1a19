package com.pelvitec.Z7.service.reporting;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.report.Consumer;
import com.pelvitec.analytics.report.record.Record;

/**
 * Base class for report helper components.
 * 
 */
public class ReportHelper {
    private Consumer handler;

    public ReportHelper(Consumer handler) {
        this.handler = handler;
    }

    protected final boolean hasHandler() {
        return handler != null;
    }

    /**
     * The consumer is called without a check, so callers test hasHandler() first. A null handler
     * throws NullPointerException here.
     */
    protected void addReportEntry(Record record) {
        Z7Logger.fine("ReportHelper", "addReportEntry " + record);
        handler.accept(record);
    }
}
