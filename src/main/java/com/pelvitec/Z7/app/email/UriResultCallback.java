/*
 * Once a URI arrives, opens the editor for it and then applies the meeting action at the stored
 * index; a null URI does nothing.
 */
package com.pelvitec.Z7.app.email;

import android.net.Uri;

import com.pelvitec.Z7.account2.Callback;

class UriResultCallback implements Callback<Uri> {

    final EmailViewer viewer;
    final int index;

    UriResultCallback(EmailViewer emailViewer, int partialIndex) {
        viewer = emailViewer;
        index = partialIndex;
    }

    @Override
    public void onResult(Uri uri) {
        if (uri != null) {
            viewer.openEditor(uri);
            viewer.applyMeetingAction(index);
        }
    }
}
