package com.pelvitec.Z7.common.config;

/**
 * For storing/fetching various configuration attributes (e.g. known supported features)
 */
public interface ConfigStore
{
  /**
   * Implementations return a_defaultValue when the setting is absent.
   */
  public Object readSetting(PreferenceSetting a_setting, Object a_defaultValue);
  /**
   * PreferenceStore returns false and writes nothing when the value is unchanged.
   */
  public boolean writeSetting(PreferenceSetting a_setting, Object a_value);
}
