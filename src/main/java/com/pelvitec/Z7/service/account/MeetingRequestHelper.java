/*
 * Builds a meeting request email from a calendar item and queues it for sending. It sets the
 * item's attendees and reminder, finds the account folder with special_id 2 (the outbox, per the
 * log message), and inserts an email row with subject, body, recipients and the serialized item.
 * It then submits a PENDING_ADD task naming the new row. The result is -1 when there are no
 * recipients or no such folder, and 0 otherwise.
 */
package com.pelvitec.Z7.service.account;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.sync.CalendarItem;

import java.util.List;
import java.util.logging.Level;

public class MeetingRequestHelper {
	
	public static int createMeetingRequest(CalendarItem appt, List toAddrs, int infoCommand, Z7Account mailbox) {
		
		if(toAddrs == null || toAddrs.isEmpty())
			return -1;

		// The caller's item is changed in place; the attendees set here feed the recipient loop
		// below.
		appt.put(ContactFields.ATTENDEES, toAddrs);
		appt.setReminderMinutes(Integer.valueOf(1));

		String subject = "resource is missing";
		// Any infoCommand other than 0, 1 or 2 keeps the placeholder prefix; a cancel also sets
		// the reminder to 6.
		switch (infoCommand) {
			case 0:
				subject = "Invitation:";
				break;
			case 1:
				subject = "Updated:";
				break;
			case 2:
				subject = "Canceled:";
				appt.setReminderMinutes(Integer.valueOf(6));
				break;
		}

        final String selection = "account_id=" + mailbox.getAccountId() + " AND special_id=2" ;
        final Cursor cursor = getResolver(mailbox).query(Folders.CONTENT_URI, new String[]{"_id"}, selection, null, null);
        int localId = -1;
        try {
        	if(cursor != null && cursor.moveToFirst()) {
        		localId = cursor.getInt(0);
        	} else {
	    	    if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, "Z7MeetingRequestHelper", "Failed to obtain local id of outbox");
        		return -1;
        	}
        } finally {
        	if(cursor != null) cursor.close();
        }
        
		ContentValues cv = new ContentValues(12);
		cv.put("folder_id", localId);
		cv.put("account_id", mailbox.getAccountId());
        String reply_to = PreferencesFactory.getAccountPreferences(mailbox.getSession().getContext(),mailbox.getAccountId(),mailbox.getSourceId()).getString("edittext_preference_reply_to","");
        // reply_to is set only when the preference is non-empty.
        if (reply_to != null && reply_to.length() > 0)
        	cv.put("reply_to", reply_to);

		String aptSubject = appt.getSubject();
		// Example: prefix "Updated:" with subject "Review" gives "Updated: Review"; a null subject
		// leaves the prefix alone.
		cv.put("subject", subject + (aptSubject==null?"":(" " + aptSubject)) );
		
		cv.put("body", appt.getBody());

		StringBuilder builder = new StringBuilder();
		
		// Attendees without an email are skipped, and each address is followed by "; ", so
		// attendees A and B give "A; B; ".
		for(int i = 0, s = appt.getAttendeeCount(); i<s; i++) {
			
			String email = appt.getAttendee(i).getEmail();
			
			if(email != null) {
				builder.append(email).append("; ");
			}
		}
		cv.put("_to", builder.toString());

		FeedEntry bberryData = new FeedEntry();
		bberryData.put(ContactFields.CALENDAR_ITEM, appt);		
		try {
			cv.put("bb", Serializer.serialize((Object) bberryData));
		} catch (Exception ex) {
			if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, "Z7MeetingRequestHelper", "serialize failed,", ex);
		}
		
		cv.put("modified", System.currentTimeMillis());
		cv.put("delivery_time", System.currentTimeMillis());
		cv.put("has_attachments", 0);
        cv.put("importance", 5);
		cv.put("meet_state", 1);

        
        final Uri storeUri = Emails.accountEmailsUri(mailbox.getSourceId());
        final Uri inserted = getResolver(mailbox).insert(storeUri, cv);
        // The new row id is parsed from the last path segment of the returned Uri and handed to
        // the task.
        int sid = Integer.parseInt(inserted.getLastPathSegment());
        SDTask task = new SDTask(SdTaskType.PENDING_ADD,mailbox);
		task.setValue(10006,Short.valueOf((short) 256));
		task.setIntValue(10007,2);
		task.setIntValue(10008,sid);
        mailbox.getSession().getTaskManager().submit(task);
		return 0;		
	}
    
    private static ContentResolver getResolver(Z7Account account) {
        return account.getSession().getContext().getContentResolver();
    }	

}
