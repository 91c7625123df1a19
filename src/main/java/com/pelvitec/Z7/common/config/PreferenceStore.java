/*
 * A ConfigStore backed by one Z7Preferences instance. It leaves type handling to each
 * PreferenceSetting and commits a write only when the value actually changes.
 */
package com.pelvitec.Z7.common.config;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;

public class PreferenceStore implements ConfigStore
{
  private final Z7Preferences preferences;
  
  public PreferenceStore(Z7Preferences preferences)
  {
    this.preferences = preferences;
  }
  
  @Override
  public Object readSetting(PreferenceSetting setting, Object defaultValue)
  {
    String prefKey = setting.getKey();
    // An absent key returns the default without asking the setting.
    if (!preferences.contains(prefKey))
      return defaultValue;
    
    Object result = setting.readValue(preferences, defaultValue);
        
    // A null result from the setting, such as for a null key, also becomes the default.
    return (result == null ? defaultValue : result);
  }
  
  @Override
  public boolean writeSetting(PreferenceSetting setting, Object value)
  {
    // Reading with a null default lets null mean "not stored". Writing null over nothing, or
    // writing an equal value, returns false with no commit, so each true result reflects one
    // committed editor.
    Object currentValue = readSetting(setting, null);
    if (currentValue == null)
    {
      if (value == null)
        return false;
    }
    else
    {
      if (currentValue.equals(value))
      {
        return false;
      }
    }

    PreferenceEditor prefsEditor = preferences.newEditor();
    setting.writeValue(prefsEditor, value);
    prefsEditor.commit();
    return true;    
  }
}
