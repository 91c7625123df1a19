package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.Properties;

/**
 * A typed configuration key: its name, and how a value of its type is read from preferences or
 * properties, parsed and written back.
 */
public interface ConfigurationKey<T> {
    public String name();

    public T getDefaultFromSharedPreferences(Z7Preferences preferences, T defaultValue);

    public T getValueFromProperties(Properties properties, T defaultValue);

    public T parse(Object value);

    public void setValueToPreferences(PreferenceEditor preferencesEditor, T value);
}
