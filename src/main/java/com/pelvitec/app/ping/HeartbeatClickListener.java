/*
 * Flips the heartbeat flag of a tapped hot-button app row in the settings list and writes the
 * change through PingAccounts.applyBatch. When the flag is turned off, the same batch also deletes
 * every hot-button entry with that row's app_id, so disabling an app removes its stored buttons.
 */
package com.pelvitec.app.ping;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.pelvitec.Z7.common.contact.HotButtonAppContract;
import com.pelvitec.Z7.common.contact.HotButtonContract;
import com.pelvitec.Z7.common.contact.PingAccounts;

import java.util.ArrayList;

/*package*/ class HeartbeatClickListener implements AdapterView.OnItemClickListener {

    HeartbeatClickListener(PingSettingsScreen screen) {
        this.screen = screen;
    }

    PingSettingsScreen screen;

    /**
     * Toggles hb_status on the hot-button app row at the clicked position. A stored 0 becomes
     * true; anything else becomes false.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter)parent.getAdapter();
        Cursor cursor = adapter.getCursor();
        // A null cursor, or a position the cursor cannot move to, leaves the stored data
        // untouched.
        if (cursor != null && cursor.moveToPosition(position)) {
            int hbStatus = cursor.getInt(cursor.getColumnIndex("hb_status"));
            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            // Example: hb_status 0 stores true and queues only the update; hb_status 1 stores
            // false and also queues the delete.
            boolean enable = hbStatus == 0;
            ContentValues values = new ContentValues();
            values.put("hb_status", enable);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // The selection on _id limits the update to the clicked row.
            operations.add(ContentProviderOperation.newUpdate(HotButtonAppContract.CONTENT_URI)
                    .withValues(values)
                    .withSelection("_id=?", new String[]{String.valueOf(rowId)}).build());
            if (!enable) {
                String appId = cursor.getString(cursor.getColumnIndex("app_id"));
                // The delete is queued after the update in the same list, so one applyBatch call
                // carries both, in that order.
                operations.add(ContentProviderOperation.newDelete(HotButtonContract.CONTENT_URI)
                        .withSelection("app_id=?", new String[]{appId}).build());
            }
            PingAccounts.applyBatch(operations, screen);
        }
    }
}
