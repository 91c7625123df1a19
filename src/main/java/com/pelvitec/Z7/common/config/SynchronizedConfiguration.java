/*
 * Presents a fixed set of PreferenceEntry objects over a Z7Preferences store as a Configuration of
 * one content type. The constructor indexes the entries by their Setting property, and handles,
 * lookups and editors all use that index. A value or limit is read only when the entry's
 * preference key is present in the store.
 */
package com.pelvitec.Z7.common.config;

import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingLimits;
import com.pelvitec.setting.SettingValue;

import java.util.HashMap;

public class SynchronizedConfiguration implements Configuration
{
  /**
   * Keyed by Setting.getProperty(). Two entries with the same property leave only the later one
   * reachable by lookup, though getKeys still lists both.
   */
  private HashMap entriesByKey = new HashMap();

  /** The backing preferences mapped by this instance. */
  private final Z7Preferences preferences;

  /** The keys available from this configuration. */
  private final PreferenceEntry[] entries;

  /** The type of value this object provides. */
  private final int type;

  public SynchronizedConfiguration(Z7Preferences preferences, PreferenceEntry[] entries, int type)
  {
    this.preferences = preferences;
    this.entries = entries;
    this.type = type;
    
    for (int i = 0; i < entries.length; i++)
    {
      PreferenceEntry prefKey = entries[i];
      entriesByKey.put(prefKey.getKey().getProperty(), prefKey);
    }
  }

  @Override
  public boolean handles(Setting targetKey)
  {
    // Requires a matching content type and a known property; the setting's context is not
    // compared.
    return (targetKey != null 
        && targetKey.getContentType() == type 
        && entriesByKey.containsKey(targetKey.getProperty()));
  }

  @Override
  public SynchronizedConfigurationEditor edit()
  {
    // The editor shares this index, so it can write only properties known here, and its changes
    // wait for its commit.
    return new SynchronizedConfigurationEditor(preferences.newEditor(), entriesByKey);
  }

  @Override
  public Setting[] getKeys()
  {
    Setting[] result = new Setting[entries.length];
    
    for (int i = 0; i < entries.length; i++)
      result[i] = entries[i].getKey();
    
    return result;
  }

  @Override
  public SettingLimits getLimit(Setting key)
  {
    // Only the property picks the entry, so a key of another content type with the same property
    // still resolves here.
    PreferenceEntry prefKey = (PreferenceEntry)entriesByKey.get(key.getProperty());

    return (prefKey != null && preferences.contains(prefKey.getPrefKey()) ? prefKey.readLimit(preferences) : null);
  }

  @Override
  public SettingValue getValue(Setting key, short context)
  {
    PreferenceEntry entry = (PreferenceEntry)entriesByKey.get(key.getProperty());
    
    // The context argument is not used; the entry's own Setting supplies the context in the
    // result.
    return (entry != null && preferences.contains(entry.getPrefKey()) ? entry.readValue(preferences) : null);
  }
}
