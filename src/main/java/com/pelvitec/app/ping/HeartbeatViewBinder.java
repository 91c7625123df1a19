/*
 * Binds heartbeat list columns by index. Column 1 picks a drawable named "hb_" plus the
 * lower-cased icon id, and columns 3 and 4 show their text as stored. Returning true for every
 * column, handled or not, stops the adapter from applying its own binding.
 */
package com.pelvitec.app.ping;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/*package*/ class HeartbeatViewBinder implements SimpleCursorAdapter.ViewBinder {

    HeartbeatViewBinder(PingHomeScreen screen) {
        this.homeScreen = screen;
    }

    PingHomeScreen homeScreen;

    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        switch (columnIndex) {
        case 1: {
            String iconId = cursor.getString(columnIndex);
            ImageView imageView = (ImageView)view;
            if (iconId != null) {
                // Example: icon id "Mail" looks up drawable "hb_mail". getIdentifier returns 0
                // when no such resource exists, so the image is then left as it was.
                int resId = this.homeScreen.getResources().getIdentifier("hb_" + iconId.toLowerCase(), "drawable", this.homeScreen.getPackageName());
                if (resId > 0) {
                    imageView.setImageResource(resId);
                }
            }
            break;
        }

        case 2: {
            // the value is read but nothing is shown for it
            cursor.getString(columnIndex);
            ImageView imageView = (ImageView)view;
            break;
        }

        case 3: {
            TextView textView = (TextView)view;
            String displayType = cursor.getString(columnIndex);
            textView.setText(displayType);
            break;
        }

        case 4: {
            TextView textView = (TextView)view;
            String lastUpdate = cursor.getString(columnIndex);
            textView.setText(lastUpdate);
            break;
        }
        }

        return true;
    }
}
