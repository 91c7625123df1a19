/*
 * When the dialog is cancelled, it calls AppLock.resetNoLongerRequired with the activity it was
 * created with.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;

final class AppLockCancelListener implements DialogInterface.OnCancelListener {
    final Activity activity;

    AppLockCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AppLock.resetNoLongerRequired(activity);
    }
}
