package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;

/**
 * Configuration that uses Z7Preferences as its data source.
 */
public class SharedPreferencesConfiguration implements Configuration {
	public static final String TAG = "SharedPreferencesConfiguration";

	private final Z7Preferences preferences;

	public SharedPreferencesConfiguration(Z7Preferences sharedPreferences) {
		preferences = sharedPreferences;
	}
	
	@Override
	public <T> T getValue(ConfigurationKey<T> key, T defaultValue) {
		T result;
		String name = key.name();
    	// A preference may not be present in the shared preferences because it was never there,
    	// as is the case for read-only settings.
		if (preferences.contains(name)) {
			result = key.getDefaultFromSharedPreferences(preferences, defaultValue);
			// preference may be present, but may be of a different matching type than the key is expecting
			if (result == null) {
				result = defaultValue;
			}
		} else {
			result = defaultValue;
		}
		return result;
	}

	@Override
	public <T> boolean setValue(ConfigurationKey<T> key, T value) {
    	T oldValue = getValue(key, null);
    	// If the new value is different from the old value (don't replace values that
    	// are the same as what we already have).
        if (oldValue == null) {
        	if (value == null) {
        		return false;
        	}
        } else if (oldValue.equals(value)) {
        	return false;
        }

    	// Let the key set the value in the settings editor, and then commit the value
        PreferenceEditor editor = preferences.newEditor();
        key.setValueToPreferences(editor, value);
        editor.commit();
        return true;
	}

}
