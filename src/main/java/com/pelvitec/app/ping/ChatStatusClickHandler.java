package com.pelvitec.app.ping;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import com.pelvitec.customui.OnItemSelectedListener;
import com.pelvitec.customui.Z7AdapterView;

/**
 * Shows the selected contact with its chat status.
 *
 */
class ChatStatusClickHandler implements OnItemSelectedListener {
    final private PingHomeScreen activity;

    ChatStatusClickHandler(PingHomeScreen activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(Z7AdapterView adapterView, final View view, final int position, long id) {
        // contact_id and chat_status are read from the cursor's row at the selected position, and
        // id is passed on unchanged.
        final Cursor cursor = ((SimpleCursorAdapter) adapterView.getAdapter()).getCursor();
        cursor.moveToPosition(position);
        long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
        int chatStatus = cursor.getInt(cursor.getColumnIndex("chat_status"));
        activity.showContact(contactId, id, chatStatus);
    }

    @Override
    public void onNothingSelected(Z7AdapterView adapterView) {

    }
}
