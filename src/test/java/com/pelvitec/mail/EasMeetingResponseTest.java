package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.pelvitec.Z7.app.email.EmailEditor;
import com.pelvitec.Z7.app.email.EmailViewer;
import com.valrevio.Z7.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import standin.eas.EasStandInServer;

/**
 * A meeting request in the inbox shows its meeting; accepted on the message screen, with the
 * response sent from the editor, the engine sends MeetingResponse and the response mail (its
 * subject naming the meeting once), and the server files the meeting in the calendar.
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
        // The message screen, as the list opens it in the UI process: Accept, then Yes to "send a response?"
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(android.os.Process.myUid()).setPid(android.os.Process.myPid() + 1).build());
        EmailViewer viewer = Robolectric.buildActivity(EmailViewer.class, new Intent(app, EmailViewer.class)
                .putExtra("message_id", request.getMessageId()).putExtra("account_id", 1)).setup().get();
        View accept = viewer.findViewById(R.id.acceptMeeting);
        waitFor(accept::hasOnClickListeners);
        accept.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the response opens in the editor, where the user sends it
        Intent[] edit = new Intent[1];
        waitFor(() -> (edit[0] = shadowOf(viewer).getNextStartedActivity()) != null);
        EmailEditor editor = Robolectric.buildActivity(EmailEditor.class, edit[0]).setup().get();
        EditText subject = editor.findViewById(R.id.email_subject);
        waitFor(() -> subject.getText().length() > 0);
        assertEquals("Accepted: Planning meeting", subject.getText().toString());
        editor.findViewById(R.id.send).performClick();
        waitFor(() -> server.getCommands().contains("MeetingResponse") && !server.getSent().isEmpty());
        assertEquals(List.of("SendMail:carol@example.com:Accepted: Planning meeting"), server.getSent());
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
