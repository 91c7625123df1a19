/*
 * Maps one preference key to an Integer held in a Z7Preferences store or a Properties bundle, and
 * writes it back through a PreferenceEditor. When the stored entry has the wrong type, a read
 * falls back from an int lookup to parsing the stored string. An absent key returns the caller's
 * default, but unparseable text becomes -1 rather than the default.
 */
package com.pelvitec.Z7.common.config;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.Properties;

public class IntegerSetting implements PreferenceSetting
{
  private final String key;
  
  public IntegerSetting(String _key)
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
    return readInteger(preferences, (Integer)defaultValue);
  }

  @Override
  public Object readProperty(Properties bundle, Object defaultValue)
  {
    return readIntegerProperty(bundle, (Integer)defaultValue);
  }

  @Override
  public void writeValue(PreferenceEditor prefsEditor, Object value)
  {
    writeInteger(prefsEditor, (Integer)value);
  }
  
  public Integer readInteger(Z7Preferences preferences, Integer defaultValue)
  {
    String prefKey = getKey();
    if (prefKey == null)
      return null;
    else if (!preferences.contains(prefKey))
      return defaultValue;
    
    try
    {
      // If getInt throws ClassCastException, for example because the entry is stored as text, the
      // string is parsed instead, so "42" still reads as 42.
      return preferences.getInt(prefKey, 0);
    }
    catch (ClassCastException ex)
    {
      try
      {
        return parseInteger(preferences.getString(prefKey, null));
      }
      catch (ClassCastException ex2)
      {
        // Ignore and return default value
      }
    }

    // This is reached only when neither an int nor a string could be read.
    return defaultValue;
  }
  
  public Integer readIntegerProperty(Properties bundle, Integer defaultValue)
  {
    Integer res = defaultValue;
    try
    {
      Object val = bundle.getProperty(key);
      if (val != null)
        res = parseInteger(val);
    }
    catch (ClassCastException ex)
    {
    }
    
    return res;
  }

  public Integer parseInteger(Object v)
  {
    if (v instanceof Number)
    {
      // Only an Integer passes this cast; any other Number, such as a Long, throws
      // ClassCastException.
      return (Integer) v;
    }
    else
    {
      // Text that is not a valid int, such as "abc" or "4.5", gives -1. Null input throws
      // NullPointerException.
      Integer res = -1;
      try
      {
        res = Integer.parseInt(v.toString());
      }
      catch (NumberFormatException nfe)
      {
      }
      
      return res;
    }
  }
  
  public void writeInteger(PreferenceEditor prefs, Integer value)
  {
    if (getKey() != null)
    {
      prefs.addInt(key, value.intValue());
    }
  }
}
