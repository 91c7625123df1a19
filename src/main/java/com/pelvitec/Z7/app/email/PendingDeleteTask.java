package com.pelvitec.Z7.app.email;

import android.database.ContentObserver;
import android.database.Cursor;

import com.pelvitec.Z7.common.contract.Emails;

/**
 * The delete of the viewed message that the engine has not carried out yet: it stays pending
 * until the message has left its folder, and the viewer starts no other delete meanwhile.
 */
class PendingDeleteTask extends ContentObserver {
    private final EmailViewerBase viewer;
    private final int folderId;
    private long messageId = -1;

    PendingDeleteTask(EmailViewerBase viewer, int folderId) {
        super(viewer.handler);
        this.viewer = viewer;
        this.folderId = folderId;
    }

    boolean isPending() {
        return messageId != -1;
    }

    void schedule(long messageId) {
        reset();
        this.messageId = messageId;
        viewer.getContentResolver().registerContentObserver(Emails.emailsUri, true, this);
    }

    /** Forgets the pending delete. */
    void reset() {
        if (messageId != -1) {
            viewer.getContentResolver().unregisterContentObserver(this);
            messageId = -1;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        if (messageId == -1) {
            return;
        }
        Cursor c = viewer.getContentResolver().query(Emails.emailsUri, new String[] { "folder_id" }, "_id=?",
                new String[] { Long.toString(messageId) }, null);
        try {
            if (c == null || !c.moveToFirst() || c.getInt(0) != folderId) {
                reset();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
