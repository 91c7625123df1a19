/*
 * Shows instant messaging account settings for the account id that the base class reads from the
 * launch extras. addPreferences resolves the account's filter and uses it to pick a layout. It
 * loads the extended layout when the filter accepts "invisible-sign-in", then caches the checkbox
 * references. bindPreferences later sets those checkboxes from the account's remote preference
 * map, and no summaries are kept.
 */
package com.pelvitec.Z7.app.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AccountFilters;
import com.pelvitec.Z7.common.account.AccountValidator;

/**
 * Provides an activity for editing instant messaging account settings.
 */
public class ImAccountPreferencesActivity extends PreferenceBaseActivity {
	
	CheckBoxPreference autoSignInPreference;
	CheckBoxPreference invisibleSignInPreference;
	CheckBoxPreference newMessageNotificationPreference;
	CheckBoxPreference audioNotificationPreference;
    CheckBoxPreference vibratePreference;
    
    AccountValidator accountSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    
    /**
     * Called from the base onCreate after accountId is read from the extras and before
     * initPreferences, so the lookups below are done before bindPreferences runs.
     */
    @Override
    protected void addPreferences() {
    	
    	// Choose the preference layout based on the account's filter.
    	accountSettings = AccountFilters.resolveFilter(this.accountManager.getAccount(accountId), 283, AccountFilters.REJECT_ALL);
    	
    	// Whichever layout loads, the invisible sign-in checkbox is looked up by key below.
    	// bindPreferences tolerates that lookup returning null.
    	if (accountSettings.accept("invisible-sign-in")) {
    		addPreferencesFromResource(R.xml.im_preferences_extended);
    	} else {
    		addPreferencesFromResource(R.xml.im_preferences);
    	}

        PreferenceScreen prefs = getPreferenceScreen();
        autoSignInPreference = (CheckBoxPreference) prefs.findPreference("checkbox_auto_sign_in");
        invisibleSignInPreference = (CheckBoxPreference) prefs.findPreference("checkbox_invisible_sign_in");
        newMessageNotificationPreference = (CheckBoxPreference) prefs.findPreference("checkbox_new_message_notification");
        audioNotificationPreference = (CheckBoxPreference) prefs.findPreference("checkbox_audio_notification");
        vibratePreference = (CheckBoxPreference) prefs.findPreference("checkbox_vibrate");
    }
    
    /**
     * @see com.pelvitec.Z7.app.preferences.PreferenceBaseActivity#bindPreferences()
     */
    @Override
    protected void bindPreferences() {
        // These two values are unboxed directly, so both keys must be present in the remote map as
        // Booleans.
        autoSignInPreference.setEnabled((Boolean) remotePrefs.get("checkbox_save_password"));
        autoSignInPreference.setChecked((Boolean) remotePrefs.get("checkbox_auto_sign_in"));
        
        Object invisibleSignInVal = remotePrefs.get("checkbox_invisible_sign_in");
        // Invisible sign-in is forced to false when the remote value is absent. The three
        // notification checkboxes below keep their layout defaults in that case.
        if (null != invisibleSignInPreference) {
        	if (null != invisibleSignInVal) {
	            Boolean val = (Boolean) invisibleSignInVal;
	            invisibleSignInPreference.setChecked(val);
	        } else {
	            invisibleSignInPreference.setChecked(false);
	        }
        }
        
        Object newMessageNotificationVal = remotePrefs.get("checkbox_new_message_notification");
        if (null != newMessageNotificationVal) {
            newMessageNotificationPreference.setChecked((Boolean) newMessageNotificationVal);
        }
        Object audioNotificationVal = remotePrefs.get("checkbox_audio_notification");
        if (null != audioNotificationVal) {
            audioNotificationPreference.setChecked((Boolean) audioNotificationVal);
        }
        Object vibrateVal = remotePrefs.get("checkbox_vibrate");
        if (null != vibrateVal) {
            vibratePreference.setChecked((Boolean) vibrateVal);
        }
    }
    
    /*
     * Do nothing
     * @see com.pelvitec.Z7.app.preferences.PreferenceBaseActivity#updateSummaries()
     */
    @Override
    void updateSummaries() {
    }
    
    
}
