/*
 * Receives e-mail, account and Timescape plugin broadcasts. E-mail changes go through
 * scheduleRequery, and so do account changes after an immediate accounts notification.
 * scheduleRequery merges bursts into one emails notification about 2.5 seconds later, using the
 * static pendingRequery shared with TimescapeRequeryHandler. Item selections open
 * ExternalMailViewer, settings opens the e-mail screen, and activation notifies the accounts URI.
 * Pivot updates are handed to TimescapeBroadcastHandlerService.
 */
package com.pelvitec.Z7.app.timescape;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.app.email.ExternalMailViewer;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/** This broadcast receiver handles different requests from Timescape. */
public class TimescapeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Non-null while a requery is waiting. It is static so every receiver instance sees the same
     * pending state; TimescapeRequeryHandler resets it to null when it fires.
     */
    static Handler pendingRequery;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "TimescapeBroadcastReceiver", "onReceive(+); action: " + action);
        }

        if ("com.valrevio.Z7.EMAIL_UPDATED".equals(action) ||
                "com.valrevio.Z7.EMAIL_RECEIVED".equals(action) ||
                "com.valrevio.Z7.EMAIL_REMOVED".equals(action)) {
            scheduleRequery(context);
        } else if ("com.valrevio.Z7.ACCOUNT_ADDED".equals(action) ||
                "com.valrevio.Z7.ACCOUNT_REMOVED".equals(action)) {
            // Accounts are notified at once, while the e-mail requery still waits for the delayed
            // handler.
            context.getContentResolver().notifyChange(TimescapeContract.accountsUri, null);
            scheduleRequery(context);
        } else if ("com.sonyericsson.android.timescape.plugin.intent.action.ITEM_SELECTED".equals(action) ||
                "com.sonyericsson.android.timescape.plugin.intent.action.PIVOT_ITEM_SELECTED".equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // -1 is the default when the extra is absent and is treated as invalid.
                final long externalId = extras.getLong("com.sonyericsson.android.timescape.plugin.intent.extra.SOURCE_ID", -1);
                if (externalId == -1) {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, "TimescapeBroadcastReceiver", "Invalid source ID specified");
                    }
                } else {
                    openMessage(context, externalId);
                }
            }
        } else if ("com.sonyericsson.android.timescape.plugin.intent.action.SETTINGS".equals(action)) {
            final Intent tmpIntent = new Intent("com.valrevio.Z7.ACTION_EMAIL");
            // A receiver context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK; openMessage does the same.
            tmpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(tmpIntent);
        } else if ("com.sonyericsson.android.timescape.plugin.intent.action.ACTIVATE".equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.getBoolean("com.sonyericsson.android.timescape.plugin.intent.extra.MODE")) {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, "TimescapeBroadcastReceiver", "Timescape activated");
                    }
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, "TimescapeBroadcastReceiver", "Notifying Timescape to requery TimescapeProvider.");
                    }
                    // Uses Accounts.accountsUri from the common contract, not the
                    // TimescapeContract.accountsUri that the account broadcasts notify.
                    context.getContentResolver().notifyChange(Accounts.accountsUri, null);
                } else {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, "TimescapeBroadcastReceiver", "Timescape deactivated");
                    }
                }
            }
        } else if ("com.valrevio.Z7.PIVOT_ITEM_UPDATED".equals(action)) {
            // The same intent, with its action and extras, is redirected to the service so the
            // update runs there instead of in the receiver.
            intent.setClass(context, TimescapeBroadcastHandlerService.class);
            context.startService(intent);
        }
    }

    /**
     * Schedule update, deffering actual work for several seconds.
     * 
     * @param context
     *            execution context
     */
    private void scheduleRequery(final Context context) {
        // Dont reschedule, if already pending.
        if (pendingRequery == null) {
            // With three e-mail broadcasts inside 2.5 seconds, only the first creates a handler;
            // the other two see a non-null field and return, so one notification goes out. The
            // Handler binds to the looper of the thread running onReceive.
            pendingRequery = new TimescapeRequeryHandler(this, context);
            pendingRequery.sendEmptyMessageDelayed(1, 2500);
        }
    }

    /**
     * Launches external mail viewer.
     * 
     * @param context
     *            the context.
     * @param providerId
     *            the external ID.
     */
    private void openMessage(final Context context, final long providerId) {
        final Intent intent = new Intent(context, ExternalMailViewer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The source id is passed on as a long extra under "message_id".
        intent.putExtra("message_id", providerId); 
        context.startActivity(intent);
    }
}
