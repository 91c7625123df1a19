package com.pelvitec.Z7.service.reporting.entries;

import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.fields.LongField;
import com.pelvitec.Z7.service.reporting.fields.ReportField;
import com.pelvitec.Z7.service.reporting.fields.StatusField;

/**
 * Report entry with a status at index 0 and a size at index 1.
 */
public class SizedReportEntry extends FieldBasedReportEntry {

    private static final ReportField[] FIELDS = {
        new StatusField(),
        new LongField("size")
    };
    private static final int[] FIELD_IDS = computeFieldIds(FIELDS);
    private static final boolean[] FIELD_FLAGS = computeFieldFlags(FIELDS);

    public SizedReportEntry(byte transactionType) {
        super(transactionType, FIELDS, FIELD_IDS, FIELD_FLAGS);
    }

    public SizedReportEntry setStatus(TransferResult result) {
        setValue(0, result);
        return this;
    }

    public SizedReportEntry setSize(long size) {
        // Index 1 must stay aligned with the LongField position in FIELDS.
        setValue(1, size);
        return this;
    }

    @Override
    public FieldBasedReportEntry copy() {
        return new SizedReportEntry(getType());
    }
}
