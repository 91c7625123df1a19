package com.pelvitec.Z7.common.config;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.setting.SettingLimits;
import com.pelvitec.setting.SettingValue;

import java.util.HashMap;

/**
 * Stages value and limit changes on one PreferenceEditor; nothing persists until commit. The entry
 * map is the same object the owning configuration uses.
 */
public class SynchronizedConfigurationEditor
{
  /** The owning preferences editor. */
  private final PreferenceEditor prefsEditor;
  
  /** The map of contained entries. */
  private final HashMap entriesByKey;
  
  public SynchronizedConfigurationEditor(PreferenceEditor prefsEditor, HashMap entries)
  {
    this.prefsEditor = prefsEditor;
    this.entriesByKey = entries;
  }
  
  /**
   * Commits the accumulated changes back to the provider.
   */
  public void commit()
  {
    Z7Logger.fine("SynchronizedConfigurationEditor", "persist settings");
    
    prefsEditor.commit();
  }
   
  /**
   * Assigns a new value to an existing property. 
   * 
   * @param value The property to set.
   */
  public void setValue(SettingValue value)
  {
    PreferenceEntry prefKey = (PreferenceEntry)entriesByKey.get(value.getProperty());
    
    // Unknown properties and entries without a preference key are logged and ignored rather than
    // thrown.
    if (prefKey == null || prefKey.isReadOnly())
      Z7Logger.warning("SynchronizedConfigurationEditor", "unsupported or read-only property " + value.getProperty() + ": " + value.getValue());
    else
      prefKey.writeValue(prefsEditor, value);
  } 

  /**
   * Assigns a new limit to an existing property.
   * 
   * @param limit The limit to set.
   */
  public void setLimit(SettingLimits limit)
  {
    PreferenceEntry prefKey = (PreferenceEntry)entriesByKey.get(limit.getProperty());
    
    if (prefKey == null || prefKey.isReadOnly())
      Z7Logger.warning("SynchronizedConfigurationEditor", "unsupported property limit " + limit.getProperty());
    else
      prefKey.writeLimit(prefsEditor, limit);
  }
}
