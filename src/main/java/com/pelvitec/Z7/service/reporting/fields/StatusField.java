package com.pelvitec.Z7.service.reporting.fields;

import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.j.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Type id 1, stored as a single byte: 1 means OK, and any other value, including unset, becomes 0.
 */
public class StatusField extends ReportField {

    public StatusField() {
        super("status", 1);
    }

    @Override
    public void encodeTo(Record record, FeedEntry entry, int index) throws IOException {
        // The comparison is by reference, so only the OK constant itself maps to 1.
        record.writeByte((byte)(TransferResult.OK == entry.getObject(index)
                ? 1 : 0));
    }

    @Override
    public void writeTo(DataOutput out, FeedEntry entry, int index) throws IOException {
        out.write((byte)(TransferResult.OK == entry.getObject(index)
                ? 1 : 0));
    }

    @Override
    public void readFrom(DataInput in, FeedEntry entry, int index) throws IOException {
        // Any byte other than 1 reads back as FAIL.
        entry.setValue(index, in.readByte() == 1 ? TransferResult.OK : TransferResult.FAIL);
    }
}
