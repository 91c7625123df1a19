/*
 * Handles a click on the close-filter control by asking the activity to refresh its contacts, then
 * logs the click at FINEST level.
 */
package com.pelvitec.app.ping;

import android.view.View;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/**
 * 
 * Hides filter dialog.
 *
 */
class CloseFilterClickListener implements View.OnClickListener {
      final private PingHomeScreen activity;
      
      CloseFilterClickListener(PingHomeScreen activity) {
        this.activity = activity;
      }
      
      @Override
      public void onClick(View v) {
        this.activity.refreshContacts();
        
        // The level check skips building the log call when FINEST output is off.
        if (Z7Logger.isLoggable(Level.FINEST)) {
          Z7Logger.log(Level.FINEST,"PingHomeScreen","onClick - close filter frame");
        }
      }
    }
