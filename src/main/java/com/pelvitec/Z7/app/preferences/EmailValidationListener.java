/*
 * Vetoes an email address preference change when the activity's isValidEmail rejects it, showing
 * an error alert with a single OK button; a valid address is accepted and stored.
 */
package com.pelvitec.Z7.app.preferences;

import android.app.AlertDialog;
import android.preference.Preference;

import com.valrevio.Z7.R;

class EmailValidationListener implements Preference.OnPreferenceChangeListener {
    final EmailAccountPreferencesActivity activity;

    EmailValidationListener(EmailAccountPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Default is to accept the change
        boolean update = true;

        // Validate the email address
        if (!activity.isValidEmail((String) newValue)) {
            new AlertDialog.Builder(activity)
            	.setIcon(android.R.drawable.ic_dialog_alert)
            	.setTitle(R.string.general_error_text)
            	.setMessage(R.string.error_invalid_email)
            	.setPositiveButton(R.string.button_ok, null)
            	.create()
            	.show();
            // Returning false makes the preference framework discard the new value, so the
            // previous address stays in place.
            update = false;
        }

        return update;
    }
}
