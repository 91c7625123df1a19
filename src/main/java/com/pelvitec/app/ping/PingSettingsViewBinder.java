/*
 * Binds the settings list. Column 1 becomes a service icon looked up from its description text,
 * and column 2 becomes a status light. Every column returns true, so the adapter never applies its
 * own binding.
 */
package com.pelvitec.app.ping;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.ping.ui.PingUiCommons;

/*package*/ class PingSettingsViewBinder implements SimpleCursorAdapter.ViewBinder {

    PingSettingsViewBinder(PingSettingsScreen screen) {
        this.screen = screen;
    }

    PingSettingsScreen screen;

    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        switch (columnIndex) {
        case 1: {
            String desc = cursor.getString(columnIndex);
            int hbIconId = PingUiCommons.getHbServiceIcon(screen, desc);
            ImageView viewImage = (ImageView)view;
            viewImage.setImageResource(hbIconId);
            break;
        }

        case 2: {
            int barStatus = cursor.getInt(columnIndex);
            ImageView viewImage = (ImageView)view;
            // Example: a stored 0 shows the red light; 1 or any other value shows green.
            viewImage.setImageResource(barStatus == 0 ? R.drawable.red_led : R.drawable.green_led);
            break;
        }
        }

        return true;
    }

}
