/*
 * Reacts to changes of the app-lock checkbox in general settings. If an email account requires the
 * lock, it shows an alert whose OK button and dismissal both re-check the box. Otherwise, enabling
 * launches password selection for a result, and disabling turns off the change-password entry and
 * clears the stored password. The change itself is always accepted.
 */
package com.pelvitec.Z7.app.preferences;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.app.AppLockPasswordSelection;

class AppLockPreferenceListener implements Preference.OnPreferenceChangeListener {
	
    final GeneralPreferencesActivity activity;

    AppLockPreferenceListener(GeneralPreferencesActivity activity) {
        this.activity = activity;
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
        // Only the preference keyed checkbox_app_lock_enabled is acted on; any other preference is
        // accepted with no side effect.
        if(preference.hasKey()&&preference.getKey().compareTo("checkbox_app_lock_enabled") == 0) {

			if(AppLock.hasLockedEmailAccount(activity)) {

				AlertDialog cantOverrideLock = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(activity.getString(R.string.lockplugin_required_by_account_cannot_deactivate))
					.setNeutralButton(R.string.button_ok, new AppLockNeutralClickListener(this))
					.create();
				
				cantOverrideLock.setOnDismissListener(new AppLockDismissListener(this));													
				cantOverrideLock.show();
			} else if((Boolean) newValue == true) {
				/**
				 * Enabling password protection.
				 */
				
				// Launch an activity to set up a master password
				Intent launchPasswordSelectionIntent = new Intent(activity, AppLockPasswordSelection.class);
				launchPasswordSelectionIntent.putExtra("extra_launch_type_general_settings", true);
				// Request code 101 lets the activity recognise this result; the extra marks the
				// launch as coming from general settings.
				activity.startActivityForResult(launchPasswordSelectionIntent, 101);
				
			} else {
				
				/* 
				 * This code is used to clear password when lock is disabled.
				 */
				
				activity.changePasswordScreen.setEnabled(false);
				AppLock.clearPassword(activity);
			}
        }
        return true;
	}
}
