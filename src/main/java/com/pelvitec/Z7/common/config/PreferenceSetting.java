/*
 * A typed accessor for one key: it reads from preferences or a Properties bundle with a default,
 * and writes through a PreferenceEditor.
 */
package com.pelvitec.Z7.common.config;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.Properties;

public interface PreferenceSetting
{
  public Object readValue(Z7Preferences preferences, Object defaultValue);
  public Object readProperty(Properties bundle, Object defaultValue);
  public String getKey();
  public void writeValue(PreferenceEditor prefsEditor, Object value);
}
