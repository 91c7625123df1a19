/*
 * Click handler for one switcher item view that opens the chat at its fixed row, in the cursor
 * that was captured when the listener was attached.
 */
package com.pelvitec.Z7.app.im;

import android.database.Cursor;
import android.view.View;

class GalleryClickListener implements View.OnClickListener {

    final ChatSwitcherDialog dialog;
    final Cursor cursor;
    final int position;

    GalleryClickListener(ChatSwitcherDialog dialog,
                         Cursor cursor, int position) {
        this.dialog = dialog;
        this.cursor = cursor;
        this.position = position;
    }

    public void onClick(View view) {

        dialog.switcher.openChat(cursor, position);
    }
}
