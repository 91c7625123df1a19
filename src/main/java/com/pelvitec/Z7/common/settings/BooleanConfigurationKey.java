/*
 * Reads, parses and writes one named boolean setting. Preference reads return null when the name
 * is null and the caller's default when the key is absent. Property reads and preference writes go
 * through the same name. Parsing accepts a Boolean, the strings "true" and "false", or an integer,
 * with any integer above zero counting as true.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.Properties;

/**
 * Configuration key backed by a Boolean value.
 */
public class BooleanConfigurationKey implements ConfigurationKey<Boolean> {
    private String name;
    
    public BooleanConfigurationKey(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Boolean getDefaultFromSharedPreferences(Z7Preferences preferences, Boolean defaultValue) {
        if (name == null) {
            return null;
        }
        if (!preferences.contains(name)) {
            return defaultValue;
        }
        return preferences.getBoolean(name, false);
    }

    @Override
    public Boolean getValueFromProperties(Properties properties, Boolean defaultValue) {
        try {
            String value = properties.getProperty(name);
            if (value != null) {
                return parse(value);
            }
        } catch (ClassCastException x) {
        }
        return defaultValue;
    }

    @Override
    public Boolean parse(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        // "true", or a positive integer value
        String boolValue = value.toString();

        boolean boolVal;
        // Matching is case-sensitive: "TRUE" fails both string checks and then fails integer
        // parsing, so it ends as false. Likewise "3" gives true, while "0" and "-5" give false.
        if ("true".equals(boolValue)) {
            boolVal = true;
        } else if ("false".equals(boolValue)) {
            boolVal = false;
        } else {
            try {
                boolVal = Integer.parseInt(boolValue) > 0;
            } catch (NumberFormatException x) {
                boolVal = false;
            }
        }
        return boolVal;
    }

    @Override
    public void setValueToPreferences(PreferenceEditor preferencesEditor, Boolean value) {
        // A null name writes nothing, so keys without a name are skipped instead of being stored.
        if (name() != null) {
            preferencesEditor.putBoolean(name, value);
        }
    }
}
