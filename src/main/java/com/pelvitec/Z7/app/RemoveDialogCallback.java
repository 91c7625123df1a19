/*
 * Callback that removes a managed dialog, by its id, from the activity once an operation reports
 * back. The result value itself is ignored.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;

import com.pelvitec.Z7.account2.Callback;

final class RemoveDialogCallback implements Callback {

    final Activity activity;
    final int dialogId;

    RemoveDialogCallback(Activity activity, int dialogId) {
        this.activity = activity;
        this.dialogId = dialogId;
    }

    @Override
    public void onResult(Object result) {
        // A non-null result throws ClassCastException here, since no object can be cast to Void.
        removeDialog((Void) result);
    }

    public void removeDialog(Void v) {
        activity.removeDialog(dialogId);
    }

}
