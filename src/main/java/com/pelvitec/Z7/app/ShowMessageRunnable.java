/*
 * Deferred form of AlertDialogHandler's direct path. Posted to that handler, it builds and shows
 * the same OK-only dialog with the stored title and message, using the handler's context, on the
 * handler's thread.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;

import com.valrevio.Z7.R;

class ShowMessageRunnable implements Runnable {
    final AlertDialogHandler handler;
    final CharSequence title, message;

    ShowMessageRunnable(AlertDialogHandler handler, CharSequence title, CharSequence message) {
        this.handler = handler;
        this.title = title;
        this.message = message;
    }
    
    @Override
    public void run() {
        new AlertDialog.Builder(handler.context).setTitle(title).setMessage(message).setPositiveButton(
                        R.string.button_ok, null).show();
    }
};
