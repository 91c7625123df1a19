/*
 * Message viewer that adds meeting handling. Meeting buttons map to action codes: accept 3,
 * decline 4, tentative 5 and remove 6. Remove acts at once; the others first open a yes/no dialog
 * whose listeners receive the code. sendMeetingResponse builds a reply through the account, and
 * applyMeetingAction updates the message and then deletes it. makeView hides the meeting detail
 * rows and loads details asynchronously for events not yet answered.
 */
package com.pelvitec.Z7.app.email;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.pim.CalendarEvent;
import com.pelvitec.Z7.account2.HandlerCallback;
import com.pelvitec.Z7.mail.service.MessageActions;

import java.util.Date;

public class EmailViewer extends EmailViewerBase {
    static final int[] removeButtonIds = new int[] {
        R.id.removeMeeting
    };
    static final int[] responseButtonIds = new int[] {
        R.id.acceptMeeting, 
        R.id.tentativeMeeting,
        R.id.declineMeeting
    };

    private void showMeetingErrorDialog(int meetingAction) {
        // Code 6 equals the cancelled status, so remove skips the dialog and goes straight to
        // applyMeetingAction.
        if (isCancelledStatus(meetingAction)) {
            applyMeetingAction(meetingAction);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                     .setIcon(android.R.drawable.ic_dialog_email)
                     .setTitle(getResources().getString(R.string.email_send_meeting_response_title))
                     .setMessage(R.string.email_send_meeting_response_message)
                     .setPositiveButton(R.string.button_yes, new AlternateActionListener(this, meetingAction)) 
                     .setNegativeButton(R.string.button_no,  new ConfirmActionListener(this, meetingAction))
                     .create();
            alertDialog.show(); 
        }
    }

    /**
     * The label is the action's prefix, then a space when the message has a subject, which the
     * engine appends (Z7Account.createEmailValues). For actions other than 3, 4 or 5 the prefix is
     * empty.
     */
    final void sendMeetingResponse(int meetingAction) {
        String messageLabel = "";
        Resources r = getResources();
        switch (meetingAction) {
            case 3: 
                messageLabel = r.getString(R.string.email_accept_subject_prefix); 
                break;

            case 4: 
                messageLabel = r.getString(R.string.email_decline_subject_prefix); 
                break;

            case 5: 
                messageLabel = r.getString(R.string.email_tentative_subject_prefix); 
                break;

        }
        
        String subject = message.getSubject();
        if (!TextUtils.isEmpty(subject)) {
            messageLabel = messageLabel + " ";
        }

        // The result comes back through a UriResultCallback on the handler's looper, carrying the
        // action code.
        getAccount().createMessage(messageController, meetingAction, 
                messageLabel, new HandlerCallback(handler.getLooper(), new UriResultCallback(this, meetingAction)));
    }

    void openEditor(Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(this, EmailEditor.class);
        intent.setData(uri);
        // The message's account id is passed so that the editor opens the uri under the same
        // account.
        intent.putExtra("account_id", message.getAccountId());
        startActivity(intent);
    }

    final void applyMeetingAction(int meetingAction) {
        // Codes 3 to 6 map to read, unread, flag and unflag on the current message. Other codes
        // skip that step, and the message is deleted in every case.
        switch (meetingAction) {
            case 3: 
                loadHeaderInfo().markRead();
            break;

            case 4: 
                loadHeaderInfo().markUnread();
            break;

            case 5: 
                loadHeaderInfo().flag();
            break;
                
            case 6:
                loadHeaderInfo().unflag();
            break;
        }
        deleteCurrentMessage();
    }

    private MessageActions loadHeaderInfo() {
        // Message actions are looked up by the controller's current message and folder ids.
        return getAccount().getMessageActions(messageController.getMessageId(),
                                              messageController.getFolderId());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.acceptMeeting:
                showMeetingErrorDialog(3);
                break;

            case R.id.tentativeMeeting:
                showMeetingErrorDialog(5);
                break;


            case R.id.declineMeeting:
                showMeetingErrorDialog(4);
                break;


            case R.id.removeMeeting:
                showMeetingErrorDialog(6);
                break;           
        
            default:
                super.onClick(view);
                break;
        }
    }
    
    @Override
    public View makeView() {
        // The base view is built first so that the meeting views inside it can be found.
        View view = super.makeView();

        bindMeetingButtons(view, this);

        return view;
    }

    private void bindMeetingButtons(View view, View.OnClickListener listener) {
        CalendarEvent event = message.getCalendarEvent();
        // The when and where rows start hidden, so a recycled or non-meeting view shows neither;
        // only showMeetingDetails reveals them.
        bindViews(view);

        // Details load only when an event exists and its status is not 3, 4 or 5.
        if (event != null && message.hasCalendarEvent() && !hasResponded(event)) {
            loadMeetingDetails(view, listener, event);
        }
    }

    private void loadMeetingDetails(View view, View.OnClickListener listener, CalendarEvent event) {
        // The load is asynchronous: AttachmentsReadyCallback runs on the handler's looper with the
        // view, event and listener.
        getAccount().loadCounts(new HandlerCallback(handler.getLooper(),
                                new AttachmentsReadyCallback(this, view, event, listener)));
    }

    private void bindViews(View view) {
        View meetingView = view.findViewById(R.id.when_layout);
        if (meetingView != null) {
            meetingView.setVisibility(View.GONE);
        }        

        meetingView = view.findViewById(R.id.where_layout);
        if (meetingView != null) {
            meetingView.setVisibility(View.GONE);
        }
    }

    void showMeetingDetails(View view, CalendarEvent event) {
        // meeting location
        TextView meetingLocationView = (TextView) view.findViewById(R.id.where);
        // The location row is always shown; the time row is shown only when the start time is
        // non-null.
        meetingLocationView.setText(event.getLocation());
        view.findViewById(R.id.where_layout).setVisibility(View.VISIBLE);
        
        // meeting time
        Date meetingStartTime = event.getStartTime();
        if(meetingStartTime != null) {
            meetingLocationView = (TextView) view.findViewById(R.id.when);
            meetingLocationView.setText(formatDateTime(meetingStartTime));
            view.findViewById(R.id.when_layout).setVisibility(View.VISIBLE);
    	}

    }

    boolean isCancelledMeeting(CalendarEvent event) {
        return isCancelledStatus(event.getStatus());
    }

	private boolean isCancelledStatus(int status) {
		return status == 6;
    }

    private boolean hasResponded(CalendarEvent event) {
        int status = event.getStatus();
        // Statuses 3, 4 and 5 match the accept, decline and tentative action codes.
        return status == 3
                || status == 4
                || status == 5;
    }
}
