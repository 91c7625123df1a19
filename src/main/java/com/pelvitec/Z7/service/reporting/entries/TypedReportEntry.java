package com.pelvitec.Z7.service.reporting.entries;

import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.fields.LongField;
import com.pelvitec.Z7.service.reporting.fields.ReportField;
import com.pelvitec.Z7.service.reporting.fields.StatusField;
import com.pelvitec.Z7.service.reporting.fields.StringField;

/**
 * Report entry with status, a type string and a size, at indices 0, 1 and 2 in that order.
 */
public class TypedReportEntry extends FieldBasedReportEntry {

    private static final ReportField[] FIELDS = {
        new StatusField(),
        new StringField("type"),
        new LongField("size")
    };
    private static final int[] FIELD_IDS = computeFieldIds(FIELDS);
    private static final boolean[] FIELD_FLAGS = computeFieldFlags(FIELDS);

    public TypedReportEntry(byte transactionType) {
        super(transactionType, FIELDS, FIELD_IDS, FIELD_FLAGS);
    }

    public TypedReportEntry setStatus(TransferResult result) {
        setValue(0, result);
        return this;
    }

    public TypedReportEntry setType(String type) {
        // StringField writes this value with writeUTF, so the string is limited to 65535 encoded
        // bytes.
        setValue(1, type);
        return this;
    }

    public TypedReportEntry setSize(long size) {
        setValue(2, size);
        return this;
    }

    @Override
    public FieldBasedReportEntry copy() {
        return new TypedReportEntry(getType());
    }
}
