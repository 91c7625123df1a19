/*
 * Callback that waits for folder flags, then shows meeting details for a calendar event and
 * reveals its action buttons, but only when the flag is both set and on.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.mail.service.FolderFlags;
import com.pelvitec.Z7.common.pim.CalendarEvent;

class AttachmentsReadyCallback implements Callback<FolderFlags> {

    final EmailViewer viewer;
    final View view;
    final CalendarEvent cv;
    final View.OnClickListener listener;

    AttachmentsReadyCallback(EmailViewer emailViewer, View v, CalendarEvent calendarEvent, View.OnClickListener click) {
        viewer = emailViewer;
        view = v;
        cv = calendarEvent;
        listener = click;
    }

    @Override
    public void onResult(FolderFlags result) {
        // Any other combination, such as set but off, leaves the meeting view untouched.
        if (result.isFolderSet() && result.isFolderOn()) {
            viewer.showMeetingDetails(view, cv);
            // A cancelled meeting gets the remove buttons instead of the response buttons; each
            // button found gets the shared click listener and is made visible.
            int[] ids = viewer.isCancelledMeeting(cv) ? EmailViewer.removeButtonIds : EmailViewer.responseButtonIds;
            for (int i = 0; i < ids.length; ++i) {
                View button = view.findViewById(ids[i]);
                button.setOnClickListener(listener);
                button.setVisibility(View.VISIBLE);
            }
        }
    }
}
