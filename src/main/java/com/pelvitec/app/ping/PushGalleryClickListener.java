/*
 * Opens the screen for a tapped item in a gallery backed by a SimpleCursorAdapter. It reads the
 * clicked row's "action" column, builds an intent through PingUiCommons and starts it from the
 * home screen.
 */
package com.pelvitec.app.ping;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

class PushGalleryClickListener implements AdapterView.OnItemClickListener {
  final PingHomeScreen screen;

  PushGalleryClickListener(PingHomeScreen screen) {
    this.screen = screen;
  }

  public void onItemClick(AdapterView parent, View V, int pos, long id) {
    SimpleCursorAdapter adapter = ((SimpleCursorAdapter) parent
        .getAdapter());
    Cursor cursor = adapter.getCursor();
    // A missing cursor or an out-of-range position does nothing.
    if(cursor != null && cursor.moveToPosition(pos)) {
      String action = cursor.getString(cursor
          .getColumnIndex("action"));
      Intent i = PingUiCommons.buildActionIntent(action);
      if (i != null) {
        // Only try if the action intent is valid
        try {
          screen.startActivity(i);
        } catch (Exception e) {
          if (Z7Logger.isLoggable(Level.SEVERE))
            Z7Logger.log(Level.SEVERE, "PingHomeScreen",
                "Error in PushGallery-OnClick " + e);
        }
      }
    }
  }
}
