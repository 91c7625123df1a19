package com.pelvitec.Z7.service.reporting.helpers.types;

import com.pelvitec.Z7.service.reporting.entries.FieldBasedReportEntry;
import com.pelvitec.report.codec.RecordCodec;
import com.pelvitec.analytics.report.record.Record;
import com.pelvitec.j.BlockWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class binds {@link FieldBasedReportEntry} instance and
 * the name of the report type, which this entry represents to create blocks
 * readable by the reporting module.
 */
public class ReportTypeDescriptor extends RecordCodec {
    private final FieldBasedReportEntry kind;
    private final String typeName;

    public ReportTypeDescriptor(final FieldBasedReportEntry kind, final String typeName) {
        this.kind = kind;
        this.typeName = typeName;
    }

    @Override
    public Record createRecord() {
        // Hands out a copy of the template, never the template itself.
        return kind.copy();
    }

    @Override
    public int[] getFieldIds() {
        // Field ids and flags come from the template, so every record of one type shares its
        // layout.
        return kind.getFieldIds();
    }

    @Override
    public boolean[] getFieldFlags() {
        return kind.getFieldFlags();
    }

    /**
     * The record must be a FieldBasedReportEntry; any other Record fails the cast with
     * ClassCastException. The same holds for writeField and readField.
     */
    @Override
    public com.pelvitec.j.Record encode(Record anotherRecord, BlockWriter writer)
            throws IOException {
        // New record is created for <code>writer</code> holder.
        final com.pelvitec.j.Record record = writer.newRecord();
        // Record data is inserted into it.
        ((FieldBasedReportEntry) anotherRecord).serialize(record);
        return record;
    }

    @Override
    protected void writeField(final int fieldId, final Record record,
                              final DataOutputStream out) throws IOException {
        ((FieldBasedReportEntry) record).writeField(fieldId, out);
    }

    @Override
    protected void readField(final int fieldId, Record record, final DataInputStream in)
            throws IOException {
        ((FieldBasedReportEntry) record).readField(fieldId, in);
    }

    @Override
    public String getName() {
        // The ReportType wire name, used as the block name.
        return typeName;
    }
}
