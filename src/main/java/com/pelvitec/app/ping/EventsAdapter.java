package com.pelvitec.app.ping;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * The events of the contact selected in the contacts hub. The contact (pid) and the filter that
 * selected the rows are kept with the cursor.
 */
class EventsAdapter extends SimpleCursorAdapter {

    long pid;
    String where;

    EventsAdapter(long pid, String where, Context context, int layout, Cursor cursor, String[] from, int[] to) {
        super(context, layout, cursor, from, to);
        this.pid = pid;
        this.where = where;
    }

    /** Shows the events of another contact, or the same contact with another filter. */
    void update(long pid, String where, Cursor cursor) {
        this.pid = pid;
        this.where = where;
        changeCursor(cursor);
    }
}
