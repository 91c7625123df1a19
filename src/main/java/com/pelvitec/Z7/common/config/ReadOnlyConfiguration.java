/*
 * An empty Configuration: it handles no key, lists no keys, returns null for every limit and
 * value, and throws on edit. The private constructor makes the shared instance the only one.
 */
package com.pelvitec.Z7.common.config;

import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingLimits;
import com.pelvitec.setting.SettingValue;

public class ReadOnlyConfiguration implements Configuration
{
  /** Shared instance that acts as an empty configuration. */
  public static final ReadOnlyConfiguration instance = new ReadOnlyConfiguration();
  
  private ReadOnlyConfiguration()
  {
    super();
  }
  
  @Override
  public boolean handles(Setting targetKey)
  {
    return false;
  }

  @Override
  public SynchronizedConfigurationEditor edit()
  {
    // Callers must check handles before editing, because there is no editor for an empty
    // configuration.
    throw new RuntimeException("Not Editable");
  }

  @Override
  public SettingLimits getLimit(Setting key)
  {
    return null;
  }

  @Override
  public Setting[] getKeys()
  {
    return new Setting[0];
  }

  @Override
  public SettingValue getValue(Setting key, short context)
  {
    return null;
  }
}
