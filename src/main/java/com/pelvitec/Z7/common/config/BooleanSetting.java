/*
 * Maps one preference key to a Boolean value, read from a Z7Preferences store or a Properties
 * bundle and written through a PreferenceEditor. The generic PreferenceSetting methods cast their
 * Object arguments to Boolean and hand off to readBoolean, readBooleanProperty and writeBoolean. A
 * null key makes the preference read return null and the write do nothing.
 */
package com.pelvitec.Z7.common.config;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.Properties;

public class BooleanSetting implements PreferenceSetting
{
  private String key;
  
  public BooleanSetting(String _key)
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
    // A non-null default that is not a Boolean throws ClassCastException here, before any lookup.
    return readBoolean(preferences, (Boolean)defaultValue);
  }

  @Override
  public Object readProperty(Properties bundle, Object defaultValue)
  {
    return readBooleanProperty(bundle, (Boolean)defaultValue);
  }

  @Override
  public void writeValue(PreferenceEditor prefsEditor, Object value)
  {
    writeBoolean(prefsEditor, (Boolean)value);
  }  
  
  /**
   * Parses an Object and returns its boolean value. Integer strings are true
   *  when greater than zero; anything else that is not a Boolean or a string
   *  representation of a Boolean returns Boolean.FALSE.
   */
  public Boolean parseBoolean(Object v)
  {
    if (v instanceof Boolean)
    {
      return (Boolean) v;
    }
    else
    {
      // The input must not be null. Any other object is compared by its string form,
      // case-sensitively, so "TRUE" falls through to integer parsing and yields false.
      String b = v.toString();
      if ("true".equals(b))
        return true;
      else if ("false".equals(b))
        return false;
      else
      {
        try
        {
          // Numeric text counts as true only when positive. "3" gives true, "0" and "-1" give
          // false, and "yes" fails to parse and gives false.
          int i = Integer.parseInt(b);
          return (i > 0 ? true : false);
        }
        catch (NumberFormatException nfe)
        {
          return false;
        }
      }
    }
  }
  
  public Boolean readBooleanProperty(Properties bundle, Boolean defaultValue)
  {
    Boolean res = defaultValue;
    try
    {
      // getProperty returns a String, so parseBoolean always takes its string branch here, and a
      // missing key keeps the default.
      Object val = bundle.getProperty(this.key);
      if (val != null)
        res = parseBoolean(val);
    }
    catch (ClassCastException ex)
    {
    }
    
    return res;
  }

  public Boolean readBoolean(Z7Preferences preferences, Boolean defaultValue)
  {
    String prefKey = getKey();
    if (prefKey == null)
      return null;
    else if (!preferences.contains(prefKey))
      return defaultValue;
    
    // This is reached only when the key is present, so an absent key is never turned into false.
    return Boolean.valueOf(preferences.getBoolean(prefKey, false));
  }
  
  public void writeBoolean(PreferenceEditor prefs, Boolean value)
  {
    if (getKey() != null)
    {
      // The value must not be null, because unboxing it would throw NullPointerException.
      prefs.addBoolean(key, value.booleanValue());
    }
  }
  
}
