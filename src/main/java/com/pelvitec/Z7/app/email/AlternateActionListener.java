/*
 * Dialog button handler that sends the meeting response for the index stored at construction;
 * which button was pressed (sel) is ignored.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class AlternateActionListener implements DialogInterface.OnClickListener {

    final EmailViewer viewer;
    final int index;

    AlternateActionListener(EmailViewer emailViewer, int indexPartial) {
        viewer = emailViewer;
        index = indexPartial;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int sel) {
        viewer.sendMeetingResponse(index);
    }
}
