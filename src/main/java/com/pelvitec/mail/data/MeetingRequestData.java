/*
 * Meeting-request row data built on CalendarEvent, carrying the CalendarItem that is stored as a
 * serialized blob in the appointment column. Rows read through the cursor constructor deserialize
 * that blob with decodeMeeting, and toContentValues serializes it back alongside status, start
 * time and location.
 */
package com.pelvitec.mail.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvitec.Z7.common.pim.CalendarEvent;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import com.pelvitec.sync.CalendarItem;

import java.io.IOException;

/**
 * Meeting request data, an extension of CalendarEvent.
 */
public class MeetingRequestData extends CalendarEvent {

    public static final String[] columns = new String[] { "_id", "status",
                    "startTime", "location", "appointment" };
    private final CalendarItem meetingRequest;

    public MeetingRequestData(Cursor cr) {
        super(cr);
        // Index 4 is appointment in the columns projection, so the cursor must follow that order;
        // a null or undecodable blob leaves meetingRequest null.
        byte[] blob = cr.getBlob(4);
        FeedEntry feed  = decodeMeeting(blob);
        if (feed != null) {
            meetingRequest = new CalendarItem(feed);
        } else {
            meetingRequest = null;
        }
    }

    public static FeedEntry decodeMeeting(byte[] blob) {
        FeedEntry feed = null;
        if (blob != null) {

            try {
                feed = (FeedEntry) Serializer.deserialize(blob);
            } catch (IOException e) {
                Z7Logger.severe("Z7MeetingRequestData", "Error convert meeting request", e);
            }
        }
        return feed;
    }

    public MeetingRequestData(int status, CalendarItem eventRequest) {
        // A missing reminder count becomes 0 minutes.
        super(status, eventRequest.getReminderMinutes() == null ? 0 : eventRequest.getReminderMinutes(), eventRequest
                        .getStartTime(), eventRequest.getLocation());
        this.meetingRequest = eventRequest;
    }

    public CalendarItem getMeetingRequest() {
        return meetingRequest;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // An id of -1 is left out so the values carry no _id.
        if (getId() != -1)
            cv.put("_id", Long.valueOf(getId()));
        cv.put("status", Integer.valueOf(getStatus()));
        if (getStartTime() != null) {
            cv.put("startTime", Long.valueOf(getStartTime().getTime()));
        }
        cv.put("location", getLocation());
        try {
            // A failed serialization is logged and only the appointment column is omitted; the
            // other values are still returned.
            cv.put("appointment", Serializer.serialize(meetingRequest));
        } catch (IOException e) {
            Z7Logger.severe("Z7MeetingRequestData", "Error writing meetingrequest", e);
        }
        return cv;

    }

}
