/*
 * Dialog button listener that finishes the new chat activity, whichever button or item triggered
 * it.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

/**
 * Dialog listener that finishes the activity.
 */
class NewChatFinishListener implements DialogInterface.OnClickListener {
    final NewChatActivity activity;

    NewChatFinishListener(final NewChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.finish();
    }
}
