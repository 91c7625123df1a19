/*
 * Shows an OK-only alert dialog on the thread that owns this handler's looper, which is the looper
 * of the thread that created it. Called on that thread, it builds the dialog at once; called from
 * any other thread, it posts a ShowMessageRunnable that builds the same dialog later on the
 * handler's thread.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.valrevio.Z7.R;

public class AlertDialogHandler extends Handler {
    final Context context;

    public AlertDialogHandler(Context context) {
        this.context = context;            
    }
    
    public void showMessage(int titleId, int messageId) {
        Resources resources = context.getResources();
        showMessage(resources.getString(titleId), resources.getString(messageId));
    }
    
    public void showMessage(CharSequence title, CharSequence message) {
        // Dialog work must run on the handler's own thread, so a call from any other thread is
        // queued here rather than run.
        if (Looper.myLooper() == getLooper()) {
            new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(
                    R.string.button_ok, null).show();
        } else {
            post(new ShowMessageRunnable(this, title, message));
        }
    }
    
    public void showServiceNotBoundError() {
        showMessage(R.string.error_service_not_bound_title, R.string.error_service_not_bound);
    }
}
