/*
 * On any content change, asks the email home activity to handle an upgrade type change, passing 0.
 * Each callback runs on the thread of the given handler.
 */
package com.pelvitec.Z7.app.email;

import android.database.ContentObserver;
import android.os.Handler;

class EmailHomeContentObserver extends ContentObserver {

    final EmailHomeActivity activity;

    EmailHomeContentObserver(EmailHomeActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    public void onChange(boolean selfChange) {
        activity.onUpgradeTypeChanged(0);
    }
}
