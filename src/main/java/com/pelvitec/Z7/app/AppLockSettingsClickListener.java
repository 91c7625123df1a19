/*
 * On any dialog button click, it first calls AppLock.resetNoLongerRequired for the held activity.
 * It then starts GeneralPreferencesActivity from that activity with an explicit intent.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.Z7.app.preferences.GeneralPreferencesActivity;

final class AppLockSettingsClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    AppLockSettingsClickListener(Activity activity) {
        this.activity = activity;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        AppLock.resetNoLongerRequired(this.activity);

        final Intent intent = new Intent(this.activity, GeneralPreferencesActivity.class);
        this.activity.startActivity(intent);
    }
}
