/*
 * Holds a meeting request's row fields plus its full appointment, and moves them between a
 * database row and a serialized appointment blob. Rows read with PROJECTION_WITH_APPOINTMENT are
 * decoded through convertAppintmentData, and asContentValues encodes the appointment back into the
 * same column.
 */
package com.pelvitec.sync.pim;

import com.pelvitec.mail.data.MeetingRequestData;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.sync.Z7Appointment;

import java.io.IOException;

public class Z7MeetingRequestData extends MeetingRequestData {

    static private final String TAG = "Z7MeetingRequestData";

    public static final String[] PROJECTION_WITH_APPOINTMENT = new String[] {
            "_id",
            "status",
            "startTime",
            "location",
            "appointment"
    };

    private final Z7Appointment m_appointment;

    public Z7MeetingRequestData(Cursor cursor) {
        super(cursor);
        // Column 4 is appointment in PROJECTION_WITH_APPOINTMENT, so the cursor must use that
        // order; a null or undecodable blob leaves the appointment null.
        FeedEntry appointmentData = convertAppintmentData(cursor.getBlob(4));
        m_appointment = (appointmentData != null ? new Z7Appointment(appointmentData) : null);
    }

    /**
     * Returns null for null input, or when decoding throws IOException after logging it; the cast
     * expects the blob to encode a FeedEntry.
     */
    public static FeedEntry convertAppintmentData(byte[] data) {

        if (data != null) {
            try {
                return (FeedEntry)Serializer.decode(data);
            } catch (IOException exc) {
                Z7Logger.e(TAG, "Error convert meeting request", exc);
            }
        }

        return null;
    }

    public Z7MeetingRequestData(int id, Z7Appointment appointment) {
        // A null meeting status is stored as 0.
        super(id, appointment.getMeetingStatus() != null ? appointment.getMeetingStatus() : 0,
                        appointment.getStartTime(), appointment.getLocation());
        m_appointment = appointment;
    }

    public Z7Appointment getAppointment() {
        return m_appointment;
    }

    public ContentValues asContentValues() {
        final ContentValues result = new ContentValues();

        // -1 means no row exists yet, so _id is left out and the database can assign one.
        if (getId() != -1) {
            result.put("_id", getId());
        }

        result.put("status", getStatus());

        if (getStartTime() != null) {
            result.put("startTime", getStartTime().getTime());
        }

        result.put("location", getLocation());

        // An encode failure is logged, and the appointment column is omitted.
        try {
            result.put("appointment", Serializer.encode(m_appointment));
        } catch (IOException exc) {
            Z7Logger.e(TAG, "Error writing meetingrequest", exc);
        }

        return result;
    }
}
