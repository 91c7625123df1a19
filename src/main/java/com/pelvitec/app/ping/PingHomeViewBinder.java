/*
 * Binds the home screen's ping list columns by index. Column 3 gets a notification icon that
 * PingUiCommons chooses from the service, service type, acknowledged state and data1 value. Column
 * 5 gets a formatted date and column 6 the message body. Returning true for every column also
 * suppresses default binding for the columns not handled here.
 */
package com.pelvitec.app.ping;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.app.ping.ui.PingUiCommons;

/*package*/ class PingHomeViewBinder implements SimpleCursorAdapter.ViewBinder {

    PingHomeViewBinder(PingHomeScreen screen) {
        this.homeScreen = screen;
    }

    PingHomeScreen homeScreen;

    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        switch (columnIndex) {
        case 3: {
            ImageView iconView = (ImageView)view;
            String service = cursor.getString(cursor.getColumnIndex("service"));
            String serviceType = cursor.getString(cursor.getColumnIndex("service_type"));
            // Only a stored 1 counts as acknowledged; 0 or any other value is treated as not
            // acknowledged.
            boolean acked = cursor.getInt(cursor.getColumnIndex("acknowledged")) == 1;
            // The data1 column is passed on as the notSeen argument.
            int notSeen = cursor.getInt(cursor.getColumnIndex("data1"));
            int resId = PingUiCommons.getNotificationIcon(service, serviceType, acked, notSeen);
            iconView.setImageResource(resId);
            break;
        }

        case 5: {
            TextView timeText = (TextView)view;
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            // The stored long date is turned into display text by PingUiCommons, using the
            // application context.
            timeText.setText(PingUiCommons.formatPingDate(date, homeScreen.getApplicationContext()));
            break;
        }

        case 6: {
            TextView messageText = (TextView)view;
            String body = cursor.getString(cursor.getColumnIndex("message"));
            messageText.setText(body);
            break;
        }
        }

        return true;
    }

}
