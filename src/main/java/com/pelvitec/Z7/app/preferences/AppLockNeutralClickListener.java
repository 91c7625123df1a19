/*
 * Handles the neutral OK button of the dialog that refuses to turn off app lock, re-checking the
 * activity's app-lock checkbox through the owning listener.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.DialogInterface;

class AppLockNeutralClickListener implements DialogInterface.OnClickListener {
	
	final AppLockPreferenceListener listener;
	
	AppLockNeutralClickListener(AppLockPreferenceListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Return the applock back to enabled.
		listener.activity.appLockPreference.setChecked(true);
	}
}
