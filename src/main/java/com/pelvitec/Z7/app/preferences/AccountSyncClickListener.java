/*
 * Handles a preference click by opening the platform's account sync settings for the account held
 * by the owning EmailAccountPreferencesActivity, or by logging a warning when that activity has no
 * account.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.Intent;
import android.preference.Preference;

import com.pelvitec.Z7.shared.Z7Logger;

class AccountSyncClickListener  implements Preference.OnPreferenceClickListener {	
	final EmailAccountPreferencesActivity activity;
	
	AccountSyncClickListener (EmailAccountPreferencesActivity activity) {
		this.activity = activity;
		
	}
	
	/**
	 * Launches the native settings.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Z7Logger.fine("EmailAccountPreferencesActivity", "Starting intent with account " + activity.account);
		
		if (activity.account != null) {
			activity.startActivity((new Intent("android.settings.ACCOUNT_SYNC_SETTINGS")).putExtra("account", activity.account));
		} else {
			Z7Logger.warning("EmailAccountPreferencesActivity", "Ignoring preference click because the native account is not established. Preference: " + preference);
		}
		// Returns true in both branches, so the click counts as handled even when nothing was
		// launched.
		return true;
	}
}
