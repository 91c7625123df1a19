/*
 * Opens the event behind a tapped row in the home screen list. It reads service, service_type and
 * source_key from the row, asks PingUiCommons to build a matching intent, and starts it. If that
 * launch throws and the service is "call", it tries a generic call-log view intent instead. A null
 * intent means nothing happens, and all failures are only logged.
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

/*package*/ class EventItemClickListener implements AdapterView.OnItemClickListener {

    EventItemClickListener(PingHomeScreen screen) {
        this.homeScreen = screen;
    }

    PingHomeScreen homeScreen;

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter)parent.getAdapter();
        // For a cursor adapter, getItem moves the shared cursor to the position and returns it, so
        // the column reads below refer to the clicked row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        String service = cursor.getString(cursor.getColumnIndex("service"));
        String serviceType = cursor.getString(cursor.getColumnIndex("service_type"));
        String sourceKey = cursor.getString(cursor.getColumnIndex("source_key"));

        Intent eventIntent = PingUiCommons.buildServiceIntent(service, serviceType, sourceKey);
        // When buildServiceIntent yields null, the tap is ignored without any log.
        if (eventIntent != null) {
            try {
                homeScreen.startActivity(eventIntent);
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, "PingHomeScreen", "Error showing Event for " + service, e);
                if ("call".equals(service)) { //fallback for calllogs
                    if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, "PingHomeScreen", "Trying alternate intent for calllog");
                    // Example: a "call" row whose built intent fails to start opens the call-log
                    // directory through ACTION_VIEW with the calls MIME type.
                    Intent alternateIntent = new Intent();
                    alternateIntent.setAction(Intent.ACTION_VIEW);
                    alternateIntent.setType("vnd.android.cursor.dir/calls");
                    if (eventIntent != null) {
                        try {
                            homeScreen.startActivity(alternateIntent);
                        } catch (Exception alternateException) {
                            if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, "PingHomeScreen", "Error showing Event for " + service, alternateException);
                        }
                    }
                }
            }
        }
    }
}
