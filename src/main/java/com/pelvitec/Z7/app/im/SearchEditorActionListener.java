package com.pelvitec.Z7.app.im;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/** Runs the buddy search when the keyboard's search action is pressed. */
class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final ContactListView owner;

    SearchEditorActionListener(ContactListView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
            owner.search();
            return true;
        }
        return false;
    }
}
