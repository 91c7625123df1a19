package com.pelvitec.Z7.service.reporting.fields;

import com.pelvitec.Z7.service.reporting.entries.MeetingResponse;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.j.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Stores a MeetingResponse. The binary stream holds its numeric id, while the record holds its
 * string value.
 */
public class MeetingStatusField extends ReportField {

    public MeetingStatusField() {
        super("meeting_status", 7);
    }

    @Override
    public void writeTo(DataOutput out, FeedEntry entry, int index) throws IOException {
        // A MeetingResponse must already be set at this index, because the value is cast before
        // its id is taken.
        out.writeInt(((MeetingResponse)entry.getObject(index)).getId());
    }

    @Override
    public void readFrom(DataInput in, FeedEntry entry, int index) throws IOException {
        // An id outside 3 to 5 is stored as null.
        entry.setValue(index, MeetingResponse.fromId(in.readInt()));
    }

    @Override
    public void encodeTo(Record record, FeedEntry entry, int index) throws IOException {
        record.writeString(((MeetingResponse)entry.getObject(index)).getValue());
    }
}
