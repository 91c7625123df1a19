/*
 * Handles any dialog button click the same way a cancel is handled: it calls
 * AppLock.resetNoLongerRequired with the held activity.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;

final class AppLockDismissClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    AppLockDismissClickListener(Activity activity) {
        this.activity = activity;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        AppLock.resetNoLongerRequired(activity);
    }
}
