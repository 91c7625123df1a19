package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * DialogInterface listener to cancel if user doesn't want to use IM.
 */
class ImUrlCancelListener implements DialogInterface.OnClickListener {
    final ImUrlActivity activity;

    ImUrlCancelListener(ImUrlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();

        // The cancelled result is set before finishing, so the caller receives RESULT_CANCELED.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
