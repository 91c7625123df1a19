package com.pelvitec.Z7.service.reporting.entries;

import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.fields.ReportField;
import com.pelvitec.Z7.service.reporting.fields.StatusField;

/**
 * Report entry that carries only a transfer status, at index 0.
 */
public class StatusReportEntry extends FieldBasedReportEntry {

    private static final ReportField[] FIELDS = {
        new StatusField()
    };
    private static final int[] FIELD_IDS = computeFieldIds(FIELDS);
    private static final boolean[] FIELD_FLAGS = computeFieldFlags(FIELDS);

    public StatusReportEntry(byte transactionType) {
        super(transactionType, FIELDS, FIELD_IDS, FIELD_FLAGS);
    }

    public StatusReportEntry setStatus(TransferResult result) {
        // StatusField keeps only OK versus not-OK, so any other result is stored as FAIL.
        setValue(0, result);
        return this;
    }

    @Override
    public FieldBasedReportEntry copy() {
        return new StatusReportEntry(getType());
    }
}
