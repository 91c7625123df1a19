package com.pelvitec.Z7.service.reporting.entries;

import com.pelvitec.Z7.service.reporting.fields.MeetingStatusField;
import com.pelvitec.Z7.service.reporting.fields.ReportField;

/**
 * Report entry with a single field that holds a meeting response.
 */
public class MeetingStatusReportEntry extends FieldBasedReportEntry {

    private static final ReportField[] FIELDS = {
        new MeetingStatusField()
    };
    private static final int[] FIELD_IDS = computeFieldIds(FIELDS);
    private static final boolean[] FIELD_FLAGS = computeFieldFlags(FIELDS);

    public MeetingStatusReportEntry(byte transactionType) {
        super(transactionType, FIELDS, FIELD_IDS, FIELD_FLAGS);
    }

    /**
     * Index 0 is the only field. MeetingStatusField reads it back as a MeetingResponse.
     */
    public MeetingStatusReportEntry setMeetingStatus(MeetingResponse response) {
        setValue(0, response);
        return this;
    }

    @Override
    public FieldBasedReportEntry copy() {
        return new MeetingStatusReportEntry(getType());
    }
}
