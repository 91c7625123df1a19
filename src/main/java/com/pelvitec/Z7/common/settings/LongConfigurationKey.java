/*
 * Reads, parses and writes one named long setting the same way as the integer key. A preference
 * read tries getLong, rereads the value as a string and parses it on ClassCastException, and falls
 * back to the caller's default if that fails too. A null name returns null from preference reads
 * and skips writes.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.Properties;

/**
 * Configuration key backed by a Long value.
 */
public class LongConfigurationKey implements ConfigurationKey<Long> {
	
	private final String name;


	public LongConfigurationKey(String name) {
		this.name = name;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public Long getDefaultFromSharedPreferences(
			Z7Preferences preferences, Long defaultValue) {
		Long result;
		if (name == null) {
			result = null;
		} else if (!preferences.contains(name)) {
			result =  defaultValue;
		} else {
			try {
				result =  preferences.getLong(name, 0L);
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
	public Long getValueFromProperties(Properties properties,
			Long defaultValue) {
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
	public Long parse(Object value) {
		Long result;
        // Only an actual Long is returned directly; any other object, an Integer included, goes
        // through its text form, so Integer 7 becomes 7L and "12x" raises ClassCastException.
        if (value instanceof Long) {
        	result = (Long) value;
        } else {
        	try {
        		result = Long.parseLong(value.toString());
        	} catch (NumberFormatException x) {
        		throw new ClassCastException(x.getMessage());
        	}
        }
        return result;
	}

	@Override
	public void setValueToPreferences(PreferenceEditor preferencesEditor,
			Long value) {
        // Keys with a null name are never persisted.
        if (name != null) {
        	preferencesEditor.putLong(name, value);
        }		
	}

}
