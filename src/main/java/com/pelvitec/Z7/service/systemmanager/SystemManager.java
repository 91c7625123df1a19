/*
 * Declares the calls for settings, callback registration and mode, plus default aliases that route
 * preference-screen calls to setMode and saveConfig.
 */
package com.pelvitec.Z7.service.systemmanager;

import com.pelvitec.Z7.account2.Callback;

import java.util.HashMap;
import com.pelvitec.Z7.api.system.ConnectionSettings;
import java.util.Map;

public interface SystemManager {
  
  public void applyConfig( ConnectionSettings settings );
  
  public void saveConfig( HashMap config );
  
  public void registerCallback( ConnectionListener callback );
  
  public void unregisterCallback( ConnectionListener callback );
  
  public ConnectionSettings loadConfig(); 
  
  void queryString( String key, Callback callback );
  
  public void setMode( int mode );

  // The same calls under the names the preference screens use.

  default void setLogLevel( int level ) { setMode( level ); }

  /**
   * null and HashMap arguments pass through unchanged; any other Map is first copied into a new
   * HashMap.
   */
  default void updateSettings( Map settings ) { saveConfig( settings == null || settings instanceof HashMap ? (HashMap) settings : new HashMap( settings ) ); }

}
