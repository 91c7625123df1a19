package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

/**
 * Dialog click listener class to supply extra parameter for the front's
 * action.
 */
class ImFrontSecondaryClickListener implements DialogInterface.OnClickListener {
    final ImFront front;

    final String name;

    ImFrontSecondaryClickListener(final ImFront front, final String name) {
        this.front = front;
        this.name = name;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The clicked button index is ignored. Only the bound name is reported as dismissed.
        front.onDialogDismissed(name);
    }
}
