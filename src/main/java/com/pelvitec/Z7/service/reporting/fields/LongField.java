package com.pelvitec.Z7.service.reporting.fields;

import com.pelvitec.util.FeedEntry;
import com.pelvitec.j.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Type id 5. A value that was never set is written as 0.
 */
public class LongField extends ReportField {

    public LongField(String name) {
        super(name, 5);
    }

    @Override
    public void writeTo(DataOutput out, FeedEntry entry, int index) throws IOException {
        out.writeLong(entry.getLong(index, 0L));
    }

    @Override
    public void readFrom(DataInput in, FeedEntry entry, int index) throws IOException {
        entry.setValue(index, in.readLong());
    }

    @Override
    public void encodeTo(Record record, FeedEntry entry, int index) throws IOException {
        // The record gets the raw long. writeTo uses the DataOutput long format.
        record.writeRawLong(entry.getLong(index, 0L));
    }
}
