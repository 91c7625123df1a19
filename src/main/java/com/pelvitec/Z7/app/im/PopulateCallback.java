/*
 * Cursor callback that binds the switcher's items from the received cursor at the stored position.
 * It always closes the cursor afterward, even if binding throws.
 */
package com.pelvitec.Z7.app.im;

import android.database.Cursor;

class PopulateCallback implements CursorCallback {

    final ChatSwitcher switcher;
    final int position;

    PopulateCallback(ChatSwitcher switcher, int position) {

        this.switcher = switcher;
        this.position = position;
    }

    public void onCursor(Cursor cursor) {

        try {
            switcher.bindItems(cursor, position);
        } finally {

            cursor.close();
        }
    }
}
