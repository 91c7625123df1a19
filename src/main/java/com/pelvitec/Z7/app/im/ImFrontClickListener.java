package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

/**
 * Dialog click listener class to supply extra parameter for the front's
 * action.
 */
class ImFrontClickListener implements DialogInterface.OnClickListener {
    final ImFront front;

    final String action;

    ImFrontClickListener(final ImFront front, final String action) {
        this.front = front;
        this.action = action;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The clicked button index is ignored. Only the action bound at construction is passed on.
        front.onDialogPositive(action);
    }
}
