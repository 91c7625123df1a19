/*
 * Applies a new level from the log-level preference to the local logger and to the application's
 * connection; other preferences pass through untouched and every change is accepted.
 */
package com.pelvitec.Z7.app.preferences;

import android.preference.Preference;

import com.pelvitec.Z7.shared.Z7Logger;

class SyncIntervalChangeListener implements Preference.OnPreferenceChangeListener {

    final GeneralPreferencesActivity activity;

    SyncIntervalChangeListener(GeneralPreferencesActivity activity) {
        this.activity = activity;
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference == activity.logLevelPreference) {
        	try {
        		// The value arrives as a string, so "3" becomes level 3; non-numeric text is
        		// logged as severe and both levels stay unchanged.
        		int newLevel = Integer.parseInt((String) newValue);
        		Z7Logger.setLogLevel(newLevel);
        		activity.app.getConnection().setLogLevel(newLevel);
        	}catch(NumberFormatException e) {
        		Z7Logger.severe(GeneralPreferencesActivity.logTag, e.getMessage(), e);
        	}
        }
        return true;
	}
}
