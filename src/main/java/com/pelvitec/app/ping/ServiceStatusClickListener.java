/*
 * Toggles a service's enabled flag when its settings row is tapped. It writes one update by row id
 * through PingAccounts.applyBatch and then clears the EnabledServices cache, so that cached
 * enabled-service data is dropped after the change.
 */
package com.pelvitec.app.ping;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.pelvitec.Z7.common.contact.EnabledServices;
import com.pelvitec.Z7.common.contact.PingAccounts;
import com.pelvitec.Z7.common.contact.PingServices;

import java.util.ArrayList;

/*package*/ class ServiceStatusClickListener implements AdapterView.OnItemClickListener {

    ServiceStatusClickListener(PingSettingsScreen screen) {
        this.screen = screen;
    }

    PingSettingsScreen screen;

    /**
     * Toggles svc_status on the service row that was clicked. A stored 0 becomes true; any
     * other value becomes false.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter)parent.getAdapter();
        Cursor cursor = adapter.getCursor();
        // A null cursor, or a position the cursor cannot reach, skips both the write and the cache
        // clear.
        if (cursor != null && cursor.moveToPosition(position)) {
            int svcStatus = cursor.getInt(cursor.getColumnIndex("svc_status"));
            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            // Example: svc_status 0 writes true; 1 or any other value writes false.
            boolean enable = svcStatus == 0;
            ContentValues values = new ContentValues();
            values.put("svc_status", enable);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(ContentProviderOperation.newUpdate(PingServices.servicesUri)
                    .withValues(values)
                    .withSelection("_id=?", new String[]{String.valueOf(rowId)}).build());
            PingAccounts.applyBatch(operations, screen);
            // The clear runs only after applyBatch has returned.
            EnabledServices.clearCache();
        }
    }
}
