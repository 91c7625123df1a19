package com.pelvitec.Z7.shared;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The common interface implemented by preferences stores.
 * 
 * Parts of this interface mimic SharedPreferences.
 */
public interface Z7Preferences extends SharedPreferences
{

	/**
	 * Returns an editor for modifying the underlying preferences.
	 */
	public PreferenceEditor newEditor();

	/**
	 * Return preference value for the given key.
	 * 
	 * @param key
	 *        The name of the preference to retrieve.
	 * @return Returns the preference value if it exists, or null.
	 */
	public Object getValue(String key);

	/**
	 * Return preference entry for the given key.
	 * 
	 * @param key
	 *        The name of the preference to retrieve.
	 * @return Returns preference entry if it exists, or null.
	 */
	public PreferenceEntry getEntry(String key);

	/**
	 * Maps each preference key to its PreferenceEntry.
	 */
	public Map getEntries();

	/**
	 * A collection value stored under the key, as a set of strings.
	 */
	/** Binary data stored with PreferenceEditor.put(key, byte[]), or null. */
	public default byte[] getData(String key)
	{
		Object value = getValue(key);
		return value instanceof byte[] ? (byte[]) value : null;
	}

	/** The entry of the key, as getEntry. */
	public default PreferenceEntry getPreference(String key)
	{
		return getEntry(key);
	}

	/** All entries, as getEntries. */
	public default Map getAllPreferences()
	{
		return getEntries();
	}

	@SuppressWarnings("unchecked")
	public default Set<String> getStringSet(String key, Set<String> defValues)
	{
		Object value = getValue(key);
		if (value instanceof Collection)
		{
			return new HashSet<String>((Collection<String>) value);
		}
		return defValues;
	}

}
