/*
 * Editor listener for the add-contact input. On the done action it closes the email suggestion
 * drop-down, then clicks the invite button only if that button is enabled.
 */
package com.pelvitec.Z7.app.im;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Clicks the invite button when the done action is pressed.
 */
class AddContactEditorListener implements TextView.OnEditorActionListener {
    final AddContactActivity activity;

    AddContactEditorListener(final AddContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(final TextView view, final int action, final KeyEvent event) {
        if (action == EditorInfo.IME_ACTION_DONE) {
            activity.emailInput.dismissDropDown();
            if (activity.inviteButton.isEnabled()) {
                activity.inviteButton.performClick();
            }
        }
        // Returning false leaves the event unconsumed, so the editor's default handling still
        // runs.
        return false;
    }
}
