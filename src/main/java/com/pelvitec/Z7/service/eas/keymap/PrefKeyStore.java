/*
 * Keeps keys in Z7Preferences, saving the stored key under the preference name "0" and committing
 * each write.
 */
package com.pelvitec.Z7.service.eas.keymap;

import com.pelvitec.Z7.shared.Z7Preferences;

public class PrefKeyStore implements KeyStore {

	private Z7Preferences preferences;
	private String defaultKey = "0";

	public PrefKeyStore(Z7Preferences pref) {
		preferences = pref;
	}

	@Override
	public String getKeyOrDefault(String key) {
		// A null or "0" key falls back to the stored key, and either lookup yields "0" when unset.
		return (key != null && !"0".equals(key)) ? preferences.getString(key,
				"0") : preferences.getString(defaultKey, "0");
	}

	@Override
	public String getStoredKey() {
		return preferences.getString(defaultKey, "0");
	}

	@Override
	public void setStoredKey(String key) {
		preferences.newEditor().putString(defaultKey, key).commit();
	}

	@Override
	public void clearStoredKey() {
	}

	@Override
	public void putKeyValue(String key, String val) {
		preferences.newEditor().putString(key, val).commit();
	}

}
