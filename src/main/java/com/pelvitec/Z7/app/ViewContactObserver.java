/*
 * Content observer that refreshes its ViewContactActivity when the watched data changes,
 * delivering notifications on the given handler.
 */
package com.pelvitec.Z7.app;

import android.database.ContentObserver;
import android.os.Handler;

class ViewContactObserver extends ContentObserver {

    final ViewContactActivity activity;

    ViewContactObserver(ViewContactActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Returning true means changes this observer itself triggered also reach onChange.
        return true;
    }

    @Override
    public void onChange(boolean selfUpdate) {
        // Refreshing relies on the activity's cursor, so a null or closed cursor skips the
        // refresh.
        if (activity.cursor != null && !activity.cursor.isClosed()) {
            activity.refresh();
        }
    }

}
