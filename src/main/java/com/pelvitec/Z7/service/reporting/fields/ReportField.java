package com.pelvitec.Z7.service.reporting.fields;

import com.pelvitec.util.FeedEntry;
import com.pelvitec.j.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Describes how a single indexed value is written to a binary stream, read back and encoded into a
 * record. readFrom must consume exactly what writeTo produces.
 */
public abstract class ReportField {

    private final int typeId;
    private final String name;

    public ReportField(String name, int typeId) {
        this.name = name;
        this.typeId = typeId;
    }

    /**
     * computeFieldIds copies this id into an entry's field-id table, one slot after the reserved
     * slot 0.
     */
    public final int getTypeId() {
        return typeId;
    }

    /**
     * Every field is enabled unless a subclass overrides this.
     */
    public boolean isEnabledByDefault() {
        return true;
    }

    /**
     * Write field value of <code>entry</code> to binary out stream.
     *
     * @param out out stream
     * @param entry accumulated entry
     * @param index field index in accumulated entry
     */
    public abstract void writeTo(DataOutput out, FeedEntry entry, int index) throws IOException;

    /**
     * Read field value from binary in stream into <code>entry</code>.
     *
     * @param in in stream
     * @param entry accumulated entry
     * @param index field index in accumulated entry
     */
    public abstract void readFrom(DataInput in, FeedEntry entry, int index) throws IOException;

    /**
     * Copies field value of <code>entry</code> to <code>record</code>.
     *
     * @param record record
     * @param entry accumulated entry
     * @param index field index in accumulated entry
     */
    public abstract void encodeTo(Record record, FeedEntry entry, int index) throws IOException;
}
