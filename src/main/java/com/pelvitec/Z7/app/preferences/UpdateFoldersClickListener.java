/*
 * Starts a folder refresh for the activity's account on a preference click. When the application
 * reports no connection it shows an error alert instead. Otherwise it disables the screen and
 * hands a FolderUpdateHandler to the account's engine, which re-enables the screen on a result or
 * a stop.
 */
package com.pelvitec.Z7.app.preferences;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ClientApplication;

class UpdateFoldersClickListener implements Preference.OnPreferenceClickListener {
    final EmailAccountPreferencesActivity activity;
    final PreferenceScreen screen;

    UpdateFoldersClickListener(EmailAccountPreferencesActivity activity,
            PreferenceScreen screen) {
        this.activity = activity;
        this.screen = screen;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        updateFolders();
        return true;
    }

    private void updateFolders() {
        // Request a folder update, or show an error when not connected.
        if (!((ClientApplication)activity.getApplication()).isConnected()) {
            AppUtility.simpleAlertDialog(activity, activity.getText(R.string.general_error_text).toString(),
                    activity.getText(R.string.connection_failure).toString(), null).show();
        } else {
            // Disabling first blocks further clicks while the update runs; the handler posts the
            // re-enable back onto the UI thread.
            screen.setEnabled(false);
            activity.accountManager.getEngine(activity.accountId)
                .updateFolders(new FolderUpdateHandler(this));
        }
    }
}
