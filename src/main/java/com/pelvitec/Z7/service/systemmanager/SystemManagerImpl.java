/*
 * Implements SystemManager by wrapping each call in an action object and passing it, with the
 * shared Handler, to the ServiceHolder, which runs it against the IZ7Common service. None of these
 * calls returns a result directly. applyConfig builds a settings map from ConnectionSettings and
 * routes it through saveConfig, while loadConfig reads the same keys back from global preferences
 * instead of asking the service.
 */
package com.pelvitec.Z7.service.systemmanager;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.ServiceHolder;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.HashMap;
import com.pelvitec.Z7.api.system.ConnectionSettings;

public class SystemManagerImpl implements SystemManager {
  
  private final Handler handler; 
  private Context context;
  private final ServiceHolder serviceHolder;
  
  public SystemManagerImpl( Handler handler, ServiceHolder holder, Context context ) {
    super();
    this.serviceHolder= holder;
    this.handler= handler;
    this.context= context;
  }

  @Override
  public void queryString(String key, Callback callback) {
    serviceHolder.request( handler, new QueryStringAction( this, key, callback ) );     
  }

  @Override
  public void setMode(int state) {
      serviceHolder.request( handler, new SetModeAction( this, state ) );     
  }


  @Override
  public void registerCallback(ConnectionListener callback) {
    serviceHolder.request( handler, new RegisterCallbackAction( this, callback ) );    
  }

  @Override
  public void unregisterCallback(ConnectionListener callback) {
    serviceHolder.request( handler, new UnregisterCallbackAction( this, callback ) );
  }

  @Override
  @SuppressWarnings("unchecked")
  public void saveConfig( HashMap config) {
    serviceHolder.request( handler, new SaveConfigAction( this, config ) );
  }

  @Override
  public void applyConfig(ConnectionSettings settings) {

    // Create the HashMap of settings that have values
    HashMap settingsMap = new HashMap();
    // Empty or null strings are left out of the map, so the service receives only the fields the
    // caller set.
    if (!TextUtils.isEmpty(settings.getBrandId())) {
      settingsMap.put("brand_id", settings.getBrandId());
    }
    if (!TextUtils.isEmpty(settings.getRelayAddress())) {
      settingsMap.put("relay_address", settings.getRelayAddress());
    }
    // -1 marks an unset port; any other value is sent as a string, so 443 becomes "443".
    if (settings.getRelayPort() != -1) {
      settingsMap.put("relay_port", "" + settings.getRelayPort());
    }
    settingsMap.put("service_discovery_enabled", settings.isServiceDiscoveryEnabled());
    if (!TextUtils.isEmpty(settings.getGsdAddress())) {
      // With discovery enabled and no address, the flag is overwritten to false and an empty
      // address is sent. With discovery disabled and no address, only the false flag goes out.
      settingsMap.put("gsd_address", settings.getGsdAddress());
    } else if (settings.isServiceDiscoveryEnabled()) {
      // Make sure we are disabled
      Z7Logger.warning("SystemManagerImpl", "GSD is enabled, but GSD address is not set. Force to disable GSD");
      settingsMap.put("service_discovery_enabled", false);
      settingsMap.put("gsd_address", "");
    }
    // Send the values to Common
    saveConfig(settingsMap);
  }

  @Override
  public ConnectionSettings loadConfig() {
    Z7Preferences prefs = PreferencesProvider.forGlobal(context);
    String brandId = prefs.getString("brand_id", null);
    String relayAddress = prefs.getString("relay_address", null);
    // Missing keys read as null strings, port 0 and discovery off.
    int relayPort = prefs.getInt("relay_port", 0);
    String gsdAddress = prefs.getString("gsd_address", null);
    boolean gsdEnabled = prefs.getBoolean("service_discovery_enabled", false);

    ConnectionSettings settings = new ConnectionSettings(brandId, relayAddress, relayPort,
            gsdAddress, gsdEnabled);

    return settings;
  }
}
