package com.pelvitec.Z7.service.reporting.fields;

import com.pelvitec.util.FeedEntry;
import com.pelvitec.j.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Type id 1. A value that was never set is treated as false in both encodings.
 */
public class BooleanField extends ReportField {

    public BooleanField(String name) {
        super(name, 1);
    }

    @Override
    public void encodeTo(Record record, FeedEntry entry, int index) throws IOException {
        // The record form is a single byte, 1 for true and 0 for false.
        record.writeByte((byte)(entry.getBoolean(index, false) ? 1 : 0));
    }

    @Override
    public void writeTo(DataOutput out, FeedEntry entry, int index) throws IOException {
        out.writeBoolean(entry.getBoolean(index, false));
    }

    @Override
    public void readFrom(DataInput in, FeedEntry entry, int index) throws IOException {
        entry.setValue(index, in.readBoolean());
    }
}
