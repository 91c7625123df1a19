/*
 * Binds service rows in the settings sources grid: column 1 is a service name mapped to its icon,
 * and column 2 is a status shown as a red or green LED.
 */
package com.pelvitec.app.ping;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.ping.ui.PingUiCommons;

class SettingsViewBinder implements SimpleCursorAdapter.ViewBinder {
    final PingSettingsScreen screen;
    SettingsViewBinder(PingSettingsScreen screen) {
      this.screen = screen;
    }
    public boolean setViewValue(View view, Cursor cursor, int column) {
      switch (column) {
        case 2: {
          int status = cursor.getInt(column);
          ((ImageView)view).setImageResource(status == 0 ? R.drawable.red_led : R.drawable.green_led);
      	  break;
        }
        case 1: {
        	String name = cursor.getString(column);
        	int iconResId = PingUiCommons.getServiceIconByName(screen, name);
        	ImageView iView = (ImageView) view;
        	iView.setImageResource(iconResId);
        }
      }
      // Returning true for every column stops the adapter's own binding, so columns other than 1
      // and 2 get no value.
      return true;
    }
  }
