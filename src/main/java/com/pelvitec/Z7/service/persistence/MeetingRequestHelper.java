/*
 * Builds a meeting invitation, update or cancellation email from an appointment and hands it on
 * for sending. sendMeetingUpdate writes the attendee list and meeting status into the appointment.
 * It then looks up the account's folder with special_id 2 through the content resolver and inserts
 * an email row into that folder, with the marshalled appointment in its bb column. The new row's
 * ID, taken from the URI the insert returns, goes into a PENDING_ADD task submitted to the
 * account's task manager, so the row must exist before the task is built.
 */
package com.pelvitec.Z7.service.persistence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;

import java.util.List;
import java.util.logging.Level;

public class MeetingRequestHelper {

    public static final String TAG = "Z7MeetingRequestHelper";

    /**
     * Request types accepted by sendMeetingUpdate; each one selects the subject prefix, and cancel
     * also changes the meeting status.
     */
    public static final int MEETING_INVITATION_TYPE_NEW = 0;
    public static final int MEETING_INVITATION_TYPE_UPDATE = 1;
    public static final int MEETING_INVITATION_TYPE_CANCEL = 2;

    /**
     * Sends meeting update mail. Stores an invitation, update or cancel mail
     * carrying the appointment in the outbox and submits a task to send it.
     * 
     * @param appointment the appointment to send
     * @param attendees attendees to put into the appointment
     * @param requestType one of the MEETING_INVITATION_TYPE_* values
     * @param config the account the mail is sent from
     * @return 0 on success, -1 when there are no attendees or the outbox is not found
     */
    public static int sendMeetingUpdate(Z7Appointment appointment, List attendees, int requestType, Z7Account config) {

        // A null or empty attendee list returns -1 at once, before the appointment is changed or
        // anything is queried or inserted.
        if (attendees != null && !attendees.isEmpty()) {
            appointment.put(Z7Constants.Z7_KEY_CALENDAR_ATTENDEES, attendees);
            // Add the meeting status
            appointment.setMeetingStatus(1);

            String subject;
            switch (requestType) {
                case MEETING_INVITATION_TYPE_NEW:
                    subject = "Invitation:";
                    break;
                case MEETING_INVITATION_TYPE_UPDATE:
                    subject = "Updated:";
                    break;
                case MEETING_INVITATION_TYPE_CANCEL:
                    subject = "Canceled:";
                    // Overrides the status of 1 set above, so only cancellations carry 6.
                    appointment.setMeetingStatus(6);
                    break;
                default:
                    subject = "resource is missing";
                    break;
            }

            int localOutboxId = -1;

            // Lookup outbox
            String query = "account_id=" + config.getAccountId() + " AND special_id=2";
            String[] cols = new String[] { "_id" };

            Cursor cursor = getContentResolver(config).query(Z7Content.Folders.CONTENT_URI, cols, query, null, null);

            try {
                // Only the first matching row is read; with no row, or a null cursor, the method
                // logs and returns -1 without inserting anything.
                if (cursor != null && cursor.moveToFirst()) {
                    localOutboxId = cursor.getInt(0);
                }
                else {
                    if (Z7Logger.isLoggable(Level.SEVERE))
                        Z7Logger.log(Level.SEVERE, TAG, "Failed to obtain local id of outbox");
                    return -1;
                }
            }
            finally {
                // Runs on the early return too, so the cursor is closed on both paths.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // All calendar invites and updates are sent in mail
            ContentValues values = new ContentValues(12);

            values.put("folder_id", localOutboxId);
            values.put("account_id", config.getAccountId());

            // The reply-to preference defaults to an empty string, so an account without one gets
            // no reply_to column at all.
            String replyTo = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(config.getServiceContext().getContext(), config.getAccountId(), config.getClientId()).getString("edittext_preference_reply_to", "");
            if (replyTo != null && replyTo.length() > 0) {
                values.put("reply_to", replyTo);
            }

            String apptSubject = appointment.getSummary();
            // Example: an update whose summary is "Budget" gives "Updated: Budget"; a null summary
            // leaves just "Updated:".
            values.put("subject", subject + (apptSubject == null ? "" : " " + apptSubject));
            values.put("body", appointment.getDescription());

            StringBuilder sb = new StringBuilder();
            int count = appointment.getNumberOfAttendees();
            // Recipients are read back from the appointment, not from the attendees argument; each
            // non-null address is followed by "; ", so two addresses A and B give "A; B; ".
            for (int i = 0; i < count; i++) {
                String mail = appointment.getAttendee(i).getEmailAddress();
                if (mail != null)
                    sb.append(mail).append("; ");
            }

            values.put("_to", sb.toString());

            // Stuff appointment into binary container inside Email
            IntArrayMap container = new IntArrayMap();

            // The appointment travels as the value of one key in an IntArrayMap so it can be
            // marshalled into the bb column.
            container.put(Z7Constants.Z7_KEY_MAIL_MEETING_DATA, appointment);

            try {
                values.put("bb", Marshaller.encode(container));
            }
            catch (Exception ex) {
                if (Z7Logger.isLoggable(Level.SEVERE))
                    Z7Logger.log(Level.SEVERE, TAG, "serialize failed,", ex);
            }

            values.put("modified", System.currentTimeMillis());
            values.put("delivery_time", System.currentTimeMillis());
            values.put("has_attachments", 0);
            values.put("importance", 5);
            values.put("meet_state", 1);

            Uri uri = Z7Content.Emails.getUri(config.getClientId());
            Uri _uri = getContentResolver(config).insert(uri, values);
            // The inserted row's ID is the last path segment of the returned URI; it links the
            // task below to this email.
            int local = Integer.parseInt(_uri.getLastPathSegment());

            // Now submit task to send out meeting invite
            SDTask task = new SDTask(SDTask.Type.PENDING_ADD, config);

            task.put(10006, (short) 256);
            task.putInt(10007, 2);
            task.putInt(10008, local);

            // The task is submitted only after the insert, so it refers to a row that is already
            // stored.
            config.getServiceContext().getTaskManager().submitTask(task);

            return 0;
        }

        return -1;
    }

    private static ContentResolver getContentResolver(Z7Account config) {
        return config.getServiceContext().getContext().getContentResolver();
    }

}
