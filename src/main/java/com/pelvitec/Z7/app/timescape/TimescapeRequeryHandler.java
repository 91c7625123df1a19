/*
 * Delayed end of a requery scheduled by TimescapeBroadcastReceiver. On any message it clears the
 * shared pendingRequery and notifies the emails URI.
 */
package com.pelvitec.Z7.app.timescape;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

class TimescapeRequeryHandler extends Handler {
    final TimescapeBroadcastReceiver receiver;
    final Context context;
    
    TimescapeRequeryHandler(final TimescapeBroadcastReceiver receiver, final Context context) {
        this.receiver = receiver;
        this.context = context;
    }
    
    @Override
    public void handleMessage(final Message msg) {
        // Cleared first so that the next broadcast can schedule a new requery.
        TimescapeBroadcastReceiver.pendingRequery = null;
        context.getContentResolver().notifyChange(TimescapeContract.emailsUri, null);
    }
}
