/*
 * Cursor callback that hands a newly queried cursor to the switcher's adapter through
 * changeCursor, which takes over ownership of it.
 */
package com.pelvitec.Z7.app.im;

import android.database.Cursor;

class ChangeCursorCallback implements CursorCallback {

    final ChatSwitcher switcher;

    ChangeCursorCallback(ChatSwitcher switcher) {
        this.switcher = switcher;
    }

    public void onCursor(Cursor cursor) {
        switcher.adapter.changeCursor(cursor);
    }
}
