/*
 * Viewer that retargets itself on each new intent. It takes the message id from the message_id
 * extra or, if that is absent, from the last path segment of the intent data, which must then
 * parse as a long. It then refreshes the cursor and shows that message.
 */
package com.pelvitec.Z7.app.email;

import android.content.Intent;

import com.pelvitec.Z7.shared.Z7Logger;

public class ExternalMailViewer extends EmailViewer {

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        long messageId = intent.getLongExtra("message_id", -1);
        if (messageId == -1) {
            messageId = Long.parseLong(intent.getData().getLastPathSegment());
            Z7Logger.info("ExternalMailViewer", "Received message id " + messageId + " from the Intent's data path.");
        } else {
            Z7Logger.info("ExternalMailViewer", "Received message id " + messageId + " from the Intent extra.");
        }
        // The id is written back into the activity's own intent so later reads find it in the
        // extra. The cursor is requeried before selecting, so the message's row is present.
        getIntent().putExtra("message_id", messageId);
        cursor.requery();
        selectMessage(messageId);
        showNextMessageView();
    }
}
