/*
 * Key handler for one switcher item view that opens the chat at its captured cursor and row when
 * Enter or the D-pad center is pressed.
 */
package com.pelvitec.Z7.app.im;

import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;

class GalleryKeyListener implements View.OnKeyListener {

    final ChatSwitcherDialog dialog;
    final Cursor cursor;
    final int position;

    GalleryKeyListener(ChatSwitcherDialog dialog,
                       Cursor cursor, int position) {
        this.dialog = dialog;
        this.cursor = cursor;
        this.position = position;
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {

        // Only key down acts, so one press opens the chat once; up events and other keys return
        // false and go on to normal handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                dialog.switcher.openChat(cursor, position);
                return true;
        }

        return false;
    }
}
