/*
 * Runnable that shows the soft keyboard for the add-contact email field, so the request can be
 * posted to run later.
 */
package com.pelvitec.Z7.app.im;

import android.view.inputmethod.InputMethodManager;

/**
 * Shows the soft input for the email field.
 */
class ShowEmailKeyboardRunnable implements Runnable {
    final AddContactActivity activity;
    final InputMethodManager inputManager;
    ShowEmailKeyboardRunnable(AddContactActivity addContactActivity, InputMethodManager imm) {
        activity = addContactActivity;
        inputManager = imm;
    }
    @Override
    public void run() {
        // Flag 0 requests no special show mode.
        inputManager.showSoftInput(activity.emailInput, 0);
    }
}
