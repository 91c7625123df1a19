/*
 * Maps one preference key to a Long held in a Z7Preferences store or a Properties bundle, and
 * writes it back through a PreferenceEditor. If a long lookup hits a ClassCastException, the read
 * parses the stored string instead. An absent key returns the caller's default, while unparseable
 * text becomes -1.
 */
package com.pelvitec.Z7.common.config;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.Properties;

public class LongSetting implements PreferenceSetting
{
  private final String key;
  
  public LongSetting(String _key)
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
    return readLong(preferences, (Long)defaultValue);
  }

  @Override
  public Object readProperty(Properties bundle, Object defaultValue)
  {
    return readLongProperty(bundle, (Long)defaultValue);
  }

  @Override
  public void writeValue(PreferenceEditor prefsEditor, Object value)
  {
    writeLong(prefsEditor, (Long)value);
  }

  public Long readLong(Z7Preferences preferences, Long defaultValue)
  {
    String prefKey = getKey();
    if (prefKey == null)
      return null;
    else if (!preferences.contains(prefKey))
      return defaultValue;
    
    try
    {
      // When getLong throws ClassCastException, the entry is read as a string and parsed, so "42"
      // still gives 42L.
      return preferences.getLong(prefKey, 0L);
    }
    catch (ClassCastException ex)
    {
      try
      {
        return parseLong(preferences.getString(prefKey, null));
      }
      catch (ClassCastException ex2)
      {
        // Ignore and return default value
      }
    }

    return defaultValue;
  }
  
  public Long readLongProperty(Properties bundle, Long defaultValue)
  {
    Long res = defaultValue;
    try
    {
      Object val = bundle.getProperty(key);
      if (val != null)
        res = parseLong(val);
    }
    catch (ClassCastException ex)
    {
    }
    
    return res;
  }

  public Long parseLong(Object v)
  {
    // Only Long objects are returned as they are. Any other object, including an Integer, goes
    // through its string form, so Integer 7 becomes 7L.
    if (v instanceof Long)
    {
      return (Long) v;
    }
    else
    {
      // -1 is returned for text such as "12x", or for a number beyond the long range.
      Long res = -1L;
      try
      {
        res = Long.parseLong(v.toString());
      }
      catch (NumberFormatException nfe)
      {
      }
      
      return res;
    }
  }
  
  public void writeLong(PreferenceEditor prefs, Long value)
  {
    if (getKey() != null)
    {
      // The value must not be null, because unboxing it would throw NullPointerException.
      prefs.addLong(key, value.longValue());
    }
  }

}
