/*
 * Runnable that asks the input method manager to show the soft keyboard for a view, with no flags.
 * Because it is a Runnable, the request can be posted to run later instead of at once.
 */
package com.pelvitec.Z7.app;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class ShowKeyboardRunnable implements Runnable {

    final InputMethodManager inputMethodManager;
    final View view;

    ShowKeyboardRunnable(InputMethodManager inputMethodManager, View view) {
        this.inputMethodManager = inputMethodManager;
        this.view = view;
    }

    @Override
    public void run() {
        inputMethodManager.showSoftInput(view, 0);
    }

}
