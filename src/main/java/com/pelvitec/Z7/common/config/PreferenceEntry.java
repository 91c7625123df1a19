/*
 * Binds a local preference key to an external Setting and converts between stored preference
 * entries and SettingValue or SettingLimits objects. The Setting supplies the content type,
 * context and property; the preference entry supplies the value, flags and high/low range.
 * SettingsRegistry converts values in both directions. A null preference key marks the entry
 * read-only; SynchronizedConfigurationEditor checks this before calling the write methods.
 */
package com.pelvitec.Z7.common.config;

import com.pelvitec.Z7.service.settings.SettingsRegistry;
import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingLimits;
import com.pelvitec.setting.SettingValue;

/**
 * Pairs the local preferences key with an external setting key. Entries
 * without a preference key are read-only.
 */
public class PreferenceEntry
{
  public static PreferenceEntry create(String preferenceKey, short dataType, int type, int keyId)
  {
    // Builds the Setting from its three parts and pairs it with the given preference key.
    return new PreferenceEntry(preferenceKey, new Setting(dataType, type, keyId));
  }
  
  /** The app-internal preference key (or <code>null</code> if externalized). */
  private final String prefKey;
  
  /** The external configuration key. */
  private final Setting key;
  
  public PreferenceEntry(String preferenceKey, Setting key)
  {
    this.prefKey = preferenceKey;
    this.key = key;
  }
  
  public boolean isReadOnly()
  {
    return prefKey == null;
  }
  
  public String getPrefKey()
  {
    return prefKey;
  }
  
  public Setting getKey()
  {
    return key;
  }

  public SettingLimits readLimit(Z7Preferences preferences)
  {
    if (prefKey == null)
      return null;
    
    com.pelvitec.Z7.shared.PreferenceEntry entry = preferences.getEntry(prefKey);
    if (entry == null)
      return null;
    
    // Reuses the key's content type, context and property, and passes the entry's high bound
    // before its low bound.
    return new SettingLimits(key.getContentType(), key.getContext(), key.getProperty(), entry.high, entry.low);
  }
  
  public SettingValue readValue(Z7Preferences preferences)
  {
    if (!preferences.contains(prefKey))
    {
      // Unlike readLimit, a missing value is an error here, so callers check contains first, as
      // SynchronizedConfiguration.getValue does.
      throw new RuntimeException("No value found for preference key " + prefKey);
    }
    
    com.pelvitec.Z7.shared.PreferenceEntry entry = preferences.getEntry(prefKey);
    // SettingsRegistry turns the raw stored value into the Setting's value type, using both keys.
    Object value = SettingsRegistry.createValue(key, prefKey, entry.value);
    
    return new SettingValue(key.getContentType(), key.getContext(), key.getProperty(), value, entry.flags);
  }
  
  public void writeLimit(PreferenceEditor prefsEditor, SettingLimits limit)
  {
    // Both limits must be Integer objects, or the casts throw ClassCastException.
    prefsEditor.addRange(prefKey, (Integer) limit.getHighLimit(), (Integer) limit.getLowLimit());
  }

  public void writeValue(PreferenceEditor prefsEditor, SettingValue value)
  {
    // Converts the value back to its stored form before adding it with its flags; nothing is saved
    // until the editor commits.
    Object storedValue = SettingsRegistry.toStoredValue(value, value.getValue());
    
    prefsEditor.addValue(prefKey, storedValue, value.getFlags());
  }
}
