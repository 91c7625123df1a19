/*
 * Reads, parses and writes one named integer setting. A preference read first tries the stored
 * value as an int. If that raises ClassCastException, it rereads the value as a string and parses
 * it, and falls back to the caller's default when that also fails. A null name yields null. Parse
 * failures surface as ClassCastException, which the property reader turns into the default value.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.Properties;

/**
 * Configuration key backed by an Integer value.
 */
public class IntegerConfigurationKey implements ConfigurationKey<Integer> {
    private final String name;

    
    public IntegerConfigurationKey(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Integer getDefaultFromSharedPreferences(Z7Preferences preferences, Integer defaultValue) {
        Integer result;
        if (name == null) {
            result = null;
        } else if (!preferences.contains(name)) {
            result =  defaultValue;
        } else {
            // A value stored as text, such as "42", makes the int read throw; the string path then
            // parses it to 42, while "abc" ends as defaultValue.
            try {
                result =  preferences.getInt(name, 0);
            } catch (ClassCastException e) {
                try {
                    result = parse(preferences.getString(name, null));
                } catch (ClassCastException x) {
                    result = defaultValue;
                }
            }
        }
        return result;
    }

    @Override
    public Integer getValueFromProperties(Properties properties, Integer defaultValue) {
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
    public Integer parse(Object value) {
        Integer result;
        if (value instanceof Number) {
            result = (Integer) value;
        } else {
            try {
                result = Integer.parseInt(value.toString());
            } catch (NumberFormatException x) {
                // Rethrowing as ClassCastException lets both readers above handle bad text with
                // the same catch clause they use for type mismatches.
                throw new ClassCastException(x.getMessage());
            }
        }
        return result;

    }

    @Override
    public void setValueToPreferences(PreferenceEditor preferencesEditor, Integer value) {
        if (name != null) {
            preferencesEditor.putInt(name, value);
        }
    }
}
