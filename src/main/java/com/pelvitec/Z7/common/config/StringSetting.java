/*
 * Maps one key to a String value in Z7Preferences or a Properties bundle. Unlike the numeric
 * settings, it reads without a contains check and relies on the store's own default.
 */
package com.pelvitec.Z7.common.config;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.Properties;

public class StringSetting implements PreferenceSetting
{

  /** The Z7Preferences key. */
  private final String key;
  
  public StringSetting(String _key)
  {
    key = _key;
  }

  @Override
  public String getKey()
  {
    return key;
  }

  @Override
  public Object readValue(Z7Preferences preferences, Object defaultValue)
  {
    return readString(preferences, (String)defaultValue);
  }

  @Override
  public Object readProperty(Properties bundle, Object defaultValue)
  {
    return readStringProperty(bundle, (String)defaultValue);
  }

  @Override
  public void writeValue(PreferenceEditor prefsEditor, Object value)
  {
    writeString(prefsEditor, (String)value);
  }

  public String readString(Z7Preferences preferences, String defaultValue)
  {
    String key = getKey();
    
    // A null key returns null even when a default was given.
    return (key == null ? null : preferences.getString(key, defaultValue));
  }
  
  public String readStringProperty(Properties bundle, String defaultValue)
  {
    // Properties.getProperty returns the default when the key is missing or its value is not a
    // String.
    return bundle.getProperty(key, defaultValue);
  }

  public void writeString(PreferenceEditor prefs, String value)
  {
    if (getKey() != null)
    {
      // A null value is passed straight to the editor without a check.
      prefs.addString(key, value);
    }
  }
}
