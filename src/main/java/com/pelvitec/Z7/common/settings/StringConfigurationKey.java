package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.Properties;

/**
 * Configuration key backed by a String value.
 */
public class StringConfigurationKey implements ConfigurationKey<String> {
    private final String name;

    public StringConfigurationKey(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String getDefaultFromSharedPreferences(Z7Preferences preferences, String defaultValue) {
        if (name == null) {
            return null;
        }
        return preferences.contains(name) ? parse(preferences.getValue(name)) : defaultValue;
    }

    @Override
    public String getValueFromProperties(Properties properties, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    @Override
    public String parse(Object value) {
        return value != null ? value.toString() : null;
    }

    @Override
    public void setValueToPreferences(PreferenceEditor preferencesEditor, String value) {
        if (name != null) {
            preferencesEditor.putString(name, value);
        }
    }
}
