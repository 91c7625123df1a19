package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.eas.EasStandInServer;

/**
 * A meeting request in the inbox shows its meeting; answered as the message screen answers it
 * (accept), the engine sends MeetingResponse, and the server files the meeting in the calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class EasMeetingResponseTest extends EasAccountSetup {
    @Test
    public void acceptedMeetingRequestGoesToTheServersCalendar() throws Exception {
        addAccountSyncing(com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore.AUTHORITY);
        waitFor(() -> synced("6"));
        // The mail's meeting fields, as the message screen reads them: the meeting's start and place.
        com.pelvitec.Z7.mail.service.MessageController request = message("Planning meeting");
        try (android.database.Cursor c = app.getContentResolver().query(com.pelvitec.Z7.common.contract.Meetings.meetingsUri,
                new String[] {"startTime", "location"}, "_id=?", new String[] {String.valueOf(request.getMessageId())}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(java.time.Instant.parse("2026-12-18T09:00:00Z").toEpochMilli(), c.getLong(0));
            assertEquals("Room 1", c.getString(1));
        }
        // As EmailViewer answers (accept): the reply is written, then the meeting action applied.
        final Uri[] reply = new Uri[1];
        client.getEngine(1).createMessage(request, 3, "Accepted:", result -> reply[0] = (Uri) result);
        waitFor(() -> reply[0] != null);
        client.getEngine(1).getMessageActions(request.getMessageId(), request.getFolderId()).markRead();
        waitFor(() -> server.getCommands().contains("MeetingResponse"));
        assertTrue(server.getCommands().contains("MeetingResponse"));
        waitFor(() -> calendarItem("MTG-0001") != null);
        assertEquals("6", calendarItem("MTG-0001").folderId);
    }

    private EasStandInServer.Item calendarItem(String uid) {
        for (EasStandInServer.Item it : server.getItems().values()) {
            if (uid.equals(it.get("uid")) && "6".equals(it.folderId)) {
                return it;
            }
        }
        return null;
    }
}
