/*
 * Cursor callback that binds one section of the switcher from the received cursor using the stored
 * kind, title and count. It then closes the cursor in finally, even when binding throws.
 */
package com.pelvitec.Z7.app.im;

import android.database.Cursor;

class ItemBindCallback implements CursorCallback {

    final ChatSwitcher switcher;
    final int kind;
    final String title;
    final int count;

    ItemBindCallback(ChatSwitcher switcher,
                     int kind, String title, int count) {

        this.switcher = switcher;
        this.kind = kind;
        this.title = title;
        this.count = count;
    }

    public void onCursor(Cursor cursor) {

        try {
            switcher.bindSection(cursor, kind, title, count);
        } finally {

            cursor.close();
        }
    }
}
