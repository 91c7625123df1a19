/*
 * Declares a store holding one stored key plus named string values.
 */
package com.pelvitec.Z7.service.eas.keymap;

public interface KeyStore {

	String getStoredKey();
	void putKeyValue(String inKey, String val);
	void setStoredKey(String key);
	void clearStoredKey();
	String getKeyOrDefault(String key);

}
