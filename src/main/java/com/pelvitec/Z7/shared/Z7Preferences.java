package com.pelvitec.Z7.shared;

import android.content.SharedPreferences;

import java.util.Map;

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

}
