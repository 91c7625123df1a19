/*
 * Connection states shown in settings, each tied to the string resource used as its label.
 * ResourceHelper.getConnectionStatusIcon maps the same values to icons.
 */
package com.pelvitec.Z7.app;

import com.valrevio.Z7.R;

public enum ConnectionStatus {

  CONNECTED(R.string.settings_connection_status_connected), 
  TRIGGERS(R.string.settings_connection_status_waiting_for_trigger),
  BATTERY_LOW(R.string.settings_connection_status_not_connected_low_power), 
  ROAMING(R.string.settings_connection_status_not_connected_roaming), 
  NO_CONNECTION(R.string.settings_connection_status_not_connected), 
  QUIET_TIME(R.string.settings_connection_status_not_connected_until),
  PAUSED(R.string.settings_connection_status_paused),
  FORCED_UPGRADE(R.string.settings_connection_status_forced_upgrade),
  /**
   * MANUAL_DISCONNECTION and SILENT_DISCONNECTION reuse the NO_CONNECTION label, so the text alone
   * can't tell these three states apart.
   */
  MANUAL_DISCONNECTION(R.string.settings_connection_status_not_connected),
  SILENT_DISCONNECTION(R.string.settings_connection_status_not_connected),
  RELOGIN_REQUIRED(R.string.notification_relogin_required_text);

  /**
   * Public and not final, so any code can change a constant's label for the whole process.
   */
  public int labelId;

  ConnectionStatus(int anId) {
    labelId = anId;
  }
}
