/*
 * Cancel listener that closes the host activity when the dialog is cancelled, but only if it was
 * built with finishOnCancel true. Otherwise cancelling just closes the dialog.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener {

    final boolean finishOnCancel;
    final Activity activity;

    FinishOnCancelListener(boolean finishOnCancel, Activity activity) {
        this.finishOnCancel = finishOnCancel;
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (finishOnCancel) {
            activity.finish();
        }
    }

}
