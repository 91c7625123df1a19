/*
 * Builds the general settings screen from a preference XML resource and fills its controls from
 * the remote preference map that the base class loads. bindPreferences looks up each control by
 * key and sets its value from that map. It also attaches listeners, and it removes the app lock
 * category or parts of the support tools section depending on lock support and a customization
 * flag. updateSummaries shows the chosen log level and encoding, and it trims the encoding list to
 * the charsets the runtime supports. Clicks on the change-password and terms rows launch their
 * activities, and result code 101 brings the app lock checkbox up to date.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.app.AppLockPasswordSelection;
import com.pelvitec.Z7.common.pim.EmailDataImpl;
import com.pelvitec.Z7.shared.Z7Logger;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Provides an activity for editing general application settings.
 */
public class GeneralPreferencesActivity extends PreferenceBaseActivity {

	public static String logTag = "GeneralPreferencesActivity";
	public static final String[] preferenceKeys = {
		"checkbox_beep",
		"checkbox_visual",
		"checkbox_vibrate",
		"list_log_level",
		"checkbox_allow_log_download",
		"prefs_support_tools",
		"prefs_email_store_path_settings",
		"edittext_default_path_to_save_attachments",
		"checkbox_save_attachments_without_file_browser",
		"category_app_lock",
		"checkbox_app_lock_enabled",
		"screen_app_lock_change_password" };
	ListPreference logLevelPreference;
    ListPreference encodingPreference;
    PreferenceScreen changePasswordScreen;
    PreferenceScreen helpScreen;
    CheckBoxPreference logDownloadPreference;
    CheckBoxPreference saveAttachmentsPreference;
    CheckBoxPreference beepPreference;
    CheckBoxPreference visualPreference;
    CheckBoxPreference vibratePreference;
    CheckBoxPreference appLockPreference;

    /*
     * Enables the application lock for this screen.
     * @see com.pelvitec.Z7.app.preferences.PreferenceBaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// This is set after super.onCreate, so the base onCreate runs with the flag false.
    	// onResume, onPause and the input handlers read it later and see true.
    	appLockActive = true;
    }
    
    @Override
    protected void addPreferences() {
    	// The base onCreate calls this before initPreferences, so the screen exists when
    	// bindPreferences looks up preferences by key.
    	addPreferencesFromResource(R.xml.preferences);
    }
    
    /** 
     * @see com.pelvitec.Z7.app.preferences.PreferenceBaseActivity#initPreferences(int)
     */
    @Override
    public void initPreferences(int accountId) {
    	// Passing 0 makes the base class skip its per-account signature defaults. Which provider
    	// is read still depends on the accountId field that onCreate set from the extras.
    	super.initPreferences(0);
    }
    
    /**
     * @see com.pelvitec.Z7.app.preferences.PreferenceBaseActivity#bindPreferences()
     */
    @Override
    protected void bindPreferences() {
		// bind the log level preferences with default values
       PreferenceScreen prefs = getPreferenceScreen();
       // This may be null if the layout has no such key. updateSummaries checks for null before
       // using it.
       encodingPreference = (ListPreference) prefs.findPreference("pref_encoding");
       logLevelPreference = (ListPreference) prefs.findPreference("list_log_level");
       // The remote value for this key must be a String for this cast to succeed.
       logLevelPreference.setValue((String) remotePrefs.get("list_log_level"));
       logLevelPreference.setOnPreferenceChangeListener(new SyncIntervalChangeListener(this));
       logDownloadPreference = (CheckBoxPreference) prefs.findPreference("checkbox_allow_log_download");
       beepPreference = (CheckBoxPreference) prefs.findPreference("checkbox_beep");
       visualPreference = (CheckBoxPreference) prefs.findPreference("checkbox_visual");
       vibratePreference = (CheckBoxPreference) prefs.findPreference("checkbox_vibrate");
       changePasswordScreen = (PreferenceScreen) prefs.findPreference("screen_app_lock_change_password");
       appLockPreference = (CheckBoxPreference) prefs.findPreference("checkbox_app_lock_enabled");
		// With lock support, the checkbox shows whether a password exists and the change-password
		// row is enabled only when one does. Without lock support, the whole app lock category is
		// taken off the screen.
		if (AppLock.isLockSupported(this)) {
			appLockPreference.setChecked(AppLock.hasPassword(this));
			// appLockChangeListener is a field initializer, so it is already assigned when the
			// base onCreate reaches bindPreferences.
			appLockPreference.setOnPreferenceChangeListener(appLockChangeListener);
			changePasswordScreen.setEnabled(AppLock.hasPassword(this));
		} else {
			PreferenceCategory ourCategory = (PreferenceCategory) prefs.findPreference("category_app_lock");
			getPreferenceScreen().removePreference(ourCategory);
		}
      
       // The log download checkbox keeps its XML default unless the remote map has a value. The
       // three checkboxes below fall back to false instead.
       if ((remotePrefs.get("checkbox_allow_log_download") != null))  
    	   logDownloadPreference.setChecked((Boolean) remotePrefs.get("checkbox_allow_log_download"));
       beepPreference.setChecked(getBooleanValue(remotePrefs, "checkbox_beep", false));
       visualPreference.setChecked(getBooleanValue(remotePrefs, "checkbox_visual", false));
       vibratePreference.setChecked(getBooleanValue(remotePrefs, "checkbox_vibrate", false));
       saveAttachmentsPreference = (CheckBoxPreference) prefs.findPreference("checkbox_save_attachments_without_file_browser");
       saveAttachmentsPreference.setChecked(getBooleanValue(remotePrefs, "checkbox_save_attachments_without_file_browser", false));
       
       // When the flag is 1, the log download checkbox is removed from the logging category and
       // the help screen gets a click listener. Otherwise the help category is emptied and then
       // removed from the support tools screen.
       if (getResources().getInteger(R.integer.microsoft_customization) == 1) {
    	   PreferenceGroup ourPrefCategory =  (PreferenceGroup) findPreference("category_prefs_support_tools_logging");
    	   if (ourPrefCategory != null) ourPrefCategory.removePreference(logDownloadPreference);
    	   helpScreen = (PreferenceScreen) prefs.findPreference("category_prefs_support_tools_help_screen");
    	   helpScreen.setOnPreferenceClickListener(new OpenHelpPageClickListener(this));
       } else {
			PreferenceGroup ourPrefCategory = (PreferenceGroup) findPreference("category_prefs_support_tools_help");
			if (ourPrefCategory != null) {
				ourPrefCategory.removeAll();
				PreferenceScreen parentPrefCategory = (PreferenceScreen) findPreference("prefs_support_tools");
				if (parentPrefCategory != null)
					parentPrefCategory.removePreference(ourPrefCategory);
			}
       }
       
       // Runs after all values are set, so the summaries reflect the loaded values.
       updateSummaries();
    }
    
    /**
     * Looks the key up in remotePrefs, which is the map every caller here passes. Returns
     * defaultValue when the key is absent or mapped to null, for example false for a missing
     * "checkbox_beep".
     */
    private boolean getBooleanValue (Map resourceMap, String key, boolean defaultValue) {
		Boolean _value = (Boolean) remotePrefs.get(key); 
    	if (_value != null) {
			return _value;
		}
		else return defaultValue;
	}

	/**
     * Update summaries and populates current values for preference fields.
     */
    @Override
    void updateSummaries() {

    	// set the log level list summary to the value chosen by user
    	if (logLevelPreference != null) {
    		// getEntry gives the display label of the current value, so the summary shows the
    		// chosen level's label.
    		logLevelPreference.setSummary(logLevelPreference.getEntry());
    	}
    	if (encodingPreference != null) {
    		String currentEncoding = encodingPreference.getValue();
    		// "auto" is shown together with the system charset name, so the summary reads as the
    		// entry label followed by that charset in parentheses.
    		if (currentEncoding.equals("auto")) {
    			currentEncoding = EmailDataImpl.getSystemCharset();
    		}
    		encodingPreference.setSummary(encodingPreference.getEntry() + " ("+currentEncoding+")");
			// Drop the encodings that this platform cannot handle
			CharSequence[] entries = encodingPreference.getEntries();
			CharSequence[] values = encodingPreference.getEntryValues();
			List<CharSequence> newEntries = new LinkedList<CharSequence>();
			List<CharSequence> newValues = new LinkedList<CharSequence>();
			boolean hasUnsupportedEncodings = false;
			// entries and values are walked by the same index, so the two arrays are assumed to
			// have equal length. A pair is kept when its value is "auto" or a charset name that
			// Charset.isSupported accepts.
			for (int i = 0; i < entries.length; i++) {
				if (values[i].equals("auto")
						|| Charset.isSupported(values[i].toString())) {
					Z7Logger.finest(logTag,"Supports encoding " + values[i]);
					newEntries.add(entries[i]);
					newValues.add(values[i]);
				} else {
					Z7Logger.finest(logTag,"Does not support encoding " + values[i]);
					hasUnsupportedEncodings = true;
				}
			}
			// The arrays are replaced only when something was dropped. On later calls the list is
			// already filtered and stays as it is.
			if (hasUnsupportedEncodings) {
				encodingPreference.setEntries(newEntries.toArray(new CharSequence[newEntries.size()]));
				encodingPreference.setEntryValues(newValues.toArray(new CharSequence[newValues.size()]));
			}
    	}
    }
    
    /**
     * Handles onClick events for the preference treeview.
     * 
     * @param preferenceScreen The current preference screen.
     * @param preference The preference that was clicked.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, 
            Preference preference) {
    	
    	boolean returnValue = false;
    	
    	// Did the user click the Change Password screen?
    	if (preference.getTitle() != null && getString(R.string.settings_app_lock_change_password_title).equalsIgnoreCase(preference.getTitle().toString())) {
    		// Launch the application lock activity and ask for the password change
    		Intent intent = new Intent(this, AppLockPasswordSelection.class);
			// This extra asks AppLockPasswordSelection for a password change.
			intent.putExtra("extra_launch_type_change_password", true);
			startActivity(intent);
			returnValue = true;
			
		// Did the user click the terms of use screen
    	} else if (preference.getTitle() != null && getString(R.string.settings_app_terms_of_use_title).equalsIgnoreCase(preference.getTitle().toString())) {
			this.startActivity(new Intent(this,TermsPreferencesActivity.class));
			returnValue = true;
		} else {
    		
    		// Rows matched by neither title fall through to the default PreferenceActivity
    		// handling.
    		returnValue = super.onPreferenceTreeClick(preferenceScreen, preference);
    		
    	}
    	
        return returnValue;
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	Z7Logger.fine(logTag,"Received activity result req:"+requestCode+" res:"+resultCode+" data:"+data);
    	// Request 101 updates both the checkbox and the change-password row from whether the
    	// result was RESULT_OK. Other codes go to the base class, which handles the lock codes and
    	// any pending callback.
    	switch (requestCode) {

		case 101:
			appLockPreference.setChecked(resultCode == RESULT_OK);
			changePasswordScreen.setEnabled(resultCode == RESULT_OK);
			break;
		default:
			// Handle all other requests
			super.onActivityResult(requestCode, resultCode, data);		
		}
    }
    
    private Preference.OnPreferenceChangeListener appLockChangeListener = new AppLockPreferenceListener(this);
    
    
}
