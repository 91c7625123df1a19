/*
 * Dialog button handler that has the viewer apply the meeting action stored at construction; the
 * index of the clicked button is ignored.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class ConfirmActionListener implements DialogInterface.OnClickListener {

    final EmailViewer viewer;
    final int index;

    ConfirmActionListener(EmailViewer emailViewer, int indexLimit) {
        viewer = emailViewer;
        index = indexLimit;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int sel) {
        viewer.applyMeetingAction(index);
    }
}
