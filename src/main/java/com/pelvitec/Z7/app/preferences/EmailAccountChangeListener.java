/*
 * Watches the quiet-nights and quiet-weekends preferences of the email account settings and, with
 * the new checked state, asks the activity to enable or disable the related entries on the given
 * screen; every change is accepted.
 */
package com.pelvitec.Z7.app.preferences;

import android.preference.Preference;
import android.preference.PreferenceScreen;

class EmailAccountChangeListener implements Preference.OnPreferenceChangeListener {
    final EmailAccountPreferencesActivity activity;
    final PreferenceScreen screen;

    EmailAccountChangeListener(EmailAccountPreferencesActivity activity,
            PreferenceScreen screen) {
        this.activity = activity;
        this.screen = screen;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {

        // Watch some other preferences
        if (pref == activity.quietNightsPref) {
            // The cast requires these preferences to deliver Boolean values, as checkboxes do.
            activity.setQuietTimeEnabled(screen, (Boolean)newValue);
        } 
        else if (pref == activity.quietWeekendsPref) {
            activity.setWeekendDaysEnabled(screen, (Boolean)newValue);
        }

        return true;
    }
}
