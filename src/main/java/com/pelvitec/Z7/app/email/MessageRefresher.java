package com.pelvitec.Z7.app.email;

import android.database.ContentObserver;
import android.os.Handler;

import com.pelvitec.Z7.common.contract.Emails;

/**
 * While the viewer shows a message, follows the changes of the stored messages (a body or an
 * attachment that finished downloading) and shows the message again with them.
 */
class MessageRefresher extends ContentObserver {
    private final EmailViewerBase viewer;
    private boolean started;

    MessageRefresher(EmailViewerBase viewer, Handler handler) {
        super(handler);
        this.viewer = viewer;
    }

    void start() {
        if (!started) {
            viewer.getContentResolver().registerContentObserver(Emails.emailsUri, true, this);
            started = true;
        }
    }

    void stop() {
        if (started) {
            viewer.getContentResolver().unregisterContentObserver(this);
            started = false;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        if (viewer.cursor == null || viewer.cursor.isClosed() || viewer.message == null) {
            return;
        }
        viewer.cursor.requery();
        if (viewer.selectMessage(viewer.message.getId())) {
            viewer.makeView();
        }
    }
}
