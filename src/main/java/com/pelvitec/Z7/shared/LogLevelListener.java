/*
 * Applies a new log level as soon as the "list_log_level" preference changes, reading it as an int
 * with 4 (INFO) as the default.
 */
package com.pelvitec.Z7.shared;

import android.content.SharedPreferences;

class LogLevelListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
  
  public LogLevelListener()
  {
  }
  
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
  {
    if (key.equals("list_log_level"))
    {
      Z7Logger.setLogLevel(prefs.getInt(key, 4));
    }
  }
   
}
