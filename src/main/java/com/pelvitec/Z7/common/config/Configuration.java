package com.pelvitec.Z7.common.config;

import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingLimits;
import com.pelvitec.setting.SettingValue;

/**
 * A set of settings of one kind that can be queried and edited. getLimit and getValue may return
 * null. edit may throw, as it does in ReadOnlyConfiguration.
 */
public interface Configuration
{
  /**
   * Indicates if the key can be handled by this configuration.
   * 
   * @param targetKey The key to look for [may be <code>null</code>].
   * @return <code>true</code> if this configuration is able to hold the value; <code>false</code> otherwise.
   */
  boolean handles(Setting targetKey);

  /** @return A collection containing all the keys implemented by this object. */
  Setting[] getKeys();

  /**
   * Obtains the current limit set for a key.
   *  
   * @param key The key to look for.
   * @return The current limit or <code>null</code> if not found.
   */
  SettingLimits getLimit(Setting key);

  /**
   * Obtains the current value of a key.
   * 
   * @param key The key to look for.
   * @param context The context.
   * @return The current value or <code>null</code> if not found.
   */
  SettingValue getValue(Setting key, short context);
  
  /**
   * Enables the editing of this configuration.
   * 
   * @return The editor.
   */
  SynchronizedConfigurationEditor edit();
}
