/*
 * When the app-lock warning dialog is dismissed, sets the activity's app-lock checkbox back to
 * checked, reaching the activity through the owning listener.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.DialogInterface;

class AppLockDismissListener implements DialogInterface.OnDismissListener {
	
	final AppLockPreferenceListener listener;
	
	AppLockDismissListener(AppLockPreferenceListener listener) {
		this.listener = listener;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Return the applock back to enabled.
		listener.activity.appLockPreference.setChecked(true);
	}
}
