/*
 * Supplies cursors for the email list. A preset cursor is handed out once; after that, each load
 * queries the activity with the stored selection and sort order. A released cursor is no longer
 * managed by the activity and is closed.
 */
package com.pelvitec.Z7.app.email;

import android.database.Cursor;

class EmailListCursorSource implements CursorSource {

    final EmailListActivity activity;

    Cursor cursor;
    String sortOrder;
    String selection;

    public EmailListCursorSource(EmailListActivity listActivity, String aSelection, String aSortOrder) {
        activity = listActivity;
        sortOrder = aSortOrder;
        selection = aSelection;
    }

    /**
     * With this constructor the first load returns an already opened cursor instead of running a
     * query.
     */
    public EmailListCursorSource(EmailListActivity listActivity, String aSelection, String aSortOrder, Cursor pCursor) {
        activity = listActivity;
        sortOrder = aSortOrder;
        selection = aSelection;
        cursor = pCursor;
    }

    @Override
    public Cursor load() {
        Cursor result;
        if (cursor != null) {
            result = cursor;
            cursor = null; // if called another time on req, requests new
                          // cursor (cursor must be set directly)
        } else {
            result = activity.queryEmails(selection, sortOrder);
        }
        return result;
    }

    @Override
    public void release(Cursor c) {
        // Detaches the cursor from activity management and closes it.
        activity.stopManagingCursor(c);
        // stopManagingCursor is called even for null; only a non-null cursor is closed.
        if (c != null) {
            c.close();
        }
    }
}
