package com.pelvitec.Z7.service.reporting.fields;

import com.pelvitec.util.FeedEntry;
import com.pelvitec.j.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Type id 7, the same id MeetingStatusField uses.
 */
public class StringField extends ReportField {

    public StringField(String name) {
        super(name, 7);
    }

    @Override
    public void encodeTo(Record record, FeedEntry entry, int index) throws IOException {
        record.writeString(entry.getString(index));
    }

    @Override
    public void writeTo(DataOutput out, FeedEntry entry, int index) throws IOException {
        // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
        out.writeUTF(entry.getString(index));
    }

    @Override
    public void readFrom(DataInput in, FeedEntry entry, int index) throws IOException {
        entry.setValue(index, in.readUTF());
    }
}
