package com.pelvitec.app.ping;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import com.pelvitec.customui.OnItemClickListener;
import com.pelvitec.customui.Z7AdapterView;

/**
 * 
 * Shows the clicked contact with its chat status.
 *
 */
class ChatStatusSelectHandler implements OnItemClickListener {
 final private PingHomeScreen activity;

 ChatStatusSelectHandler(PingHomeScreen activity) {
     this.activity = activity;
 }

 @Override
 public void onItemClick(Z7AdapterView adapterView, final View view, final int position, long id) {
     // Clicks behave like selection: contact_id and chat_status are read from the cursor's row at
     // the clicked position, and id is passed on.
     final Cursor cursor = ((SimpleCursorAdapter) adapterView.getAdapter()).getCursor();
     cursor.moveToPosition(position);
     long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
     int chatStatus = cursor.getInt(cursor.getColumnIndex("chat_status"));
     activity.showContact(contactId, id, chatStatus);
 }
}
