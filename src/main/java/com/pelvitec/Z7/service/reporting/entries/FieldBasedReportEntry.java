package com.pelvitec.Z7.service.reporting.entries;

import com.pelvitec.Z7.service.reporting.fields.ReportField;
import com.pelvitec.j.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Base class for report entries whose values are held by index and handled field by field through
 * a ReportField array. Subclasses share static arrays, so every entry of one subclass has the same
 * layout.
 */
public abstract class FieldBasedReportEntry extends com.pelvitec.analytics.report.record.Record {

    private final ReportField[] fieldDefs;
    private final int[] fieldIds;
    private final boolean[] fieldFlags;
    private final byte transactionType;

    public FieldBasedReportEntry(byte transactionType, ReportField[] fieldDefs,
            int[] fieldIds, boolean[] fieldFlags) {
        this.transactionType = transactionType;
        this.fieldDefs = fieldDefs;
        this.fieldIds = fieldIds;
        this.fieldFlags = fieldFlags;
    }

    protected static int[] computeFieldIds(ReportField[] fieldDefs) {
        // The ids array is one slot longer than the fields, so field i is found at id index i + 1.
        // For example, 3 fields give 4 ids.
        int[] fieldIds = new int[fieldDefs.length + 1];
        // Slot 0 is reserved ahead of the declared fields
        fieldIds[0] = 9;
        for (int i = 1; i < fieldIds.length; i++) {
            fieldIds[i] = fieldDefs[i - 1].getTypeId();
        }
        return fieldIds;
    }

    protected static boolean[] computeFieldFlags(ReportField[] fieldDefs) {
        boolean[] fieldFlags = new boolean[fieldDefs.length + 1];
        // Slot 0 matches the reserved id slot and is always flagged.
        fieldFlags[0] = true;
        for (int i = 1; i < fieldFlags.length; i++) {
            fieldFlags[i] = fieldDefs[i - 1].isEnabledByDefault();
        }
        return fieldFlags;
    }

    @Override
    public byte getType() {
        return transactionType;
    }

    public void serialize(Record record) throws IOException {
        // The created-at time is written before any field value. The fields follow in declared
        // order, with the same indices the setters use.
        record.writeLong(getCreatedAt());
        int i = 0;
        for (ReportField field : fieldDefs) {
            field.encodeTo(record, this, i++);
        }
    }

    public void writeField(int index, DataOutput out) throws IOException {
        fieldDefs[index].writeTo(out, this, index);
    }

    public void readField(int index, DataInput in) throws IOException {
        fieldDefs[index].readFrom(in, this, index);
    }

    public int[] getFieldIds() {
        return fieldIds;
    }

    public boolean[] getFieldFlags() {
        return fieldFlags;
    }

    /**
     * Builds a fresh entry of the same concrete class and transaction type.
     */
    public abstract FieldBasedReportEntry copy();

    @Override
    public String toString() {
        return "FieldBasedReportEntry [" + "mTransactionType="
                + transactionType + "\n" + super.toString(); 
    }
}
