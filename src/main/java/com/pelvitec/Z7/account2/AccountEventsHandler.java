/*
 * Tracks each account's email-sync flag from engine content-update events. onBundle maps the
 * bundle's event id to a CallbackType and passes only the two content-update events to
 * handleContentUpdate, which sets or clears the account's "syncing_email" state. A start also
 * posts a SyncTimeoutTask on the listener's handler and keeps it in pendingSyncs by account id, so
 * the flag is cleared even if no completion event arrives. A completion removes that task.
 */
package com.pelvitec.Z7.account2;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;
import java.util.Map;

class AccountEventsHandler extends ConnectionListener {

    final EventsRegistrar registrar;
    /**
     * Maps an account id to the SyncTimeoutTask posted for it. The task removes its own entry when
     * it fires.
     */
    Map pendingSyncs = new HashMap();

    public AccountEventsHandler(EventsRegistrar eventsRegistrar, Handler handler) {
        super(handler);

        registrar = eventsRegistrar;
    }

    @Override
    public void onBundle(Bundle bundle) {
        CallbackType eventId = CallbackType.fromId(bundle.getInt("event-id"));
        if (eventId != null) {
            Z7Logger.finest("AccountEventsHandler", "onCallback: " + eventId);
            switch (eventId) {
            case Z7_CALLBACK_CONTENT_UPDATE_STARTED:
            case Z7_CALLBACK_CONTENT_UPDATE_COMPLETED:
                handleContentUpdate(bundle, eventId);
                break;
            }
        }
    }

    private void handleContentUpdate(Bundle data, CallbackType eventId) {
        int syncReason = data.getInt("sync_reason", 0);
        Z7Logger.finest("AccountEventsHandler", "handleContentUpdateCallback: " + eventId + "; data=" + data);
        int accountId = data.getInt("account_id");

        // Events with no sync reason, or without a positive account id, change nothing. Example: a
        // start with reason 2 for account 3 sets the flag and posts a timeout, while the same
        // event for account 0 is ignored.
        if ((syncReason != 0) && (accountId > 0)) {
            boolean syncState = (eventId == CallbackType.Z7_CALLBACK_CONTENT_UPDATE_STARTED) ? true
                : false;
            AccountService account = registrar.store.getAccount(accountId);
            account.toggleState("syncing_email", syncState);
            if (syncState) {
                scheduleTimeout(accountId);
            } else {
                cancelTimeout(accountId);
            }
        }
    }

    // Clears the syncing flag if no completion arrives within two minutes.
    private void scheduleTimeout(int accountId) {
        SyncTimeoutTask task = new SyncTimeoutTask(this, accountId);
        // A later start cancels and replaces the earlier timeout.
        cancelTimeout(accountId);
        pendingSyncs.put(accountId, task);
        // postAtTime counts in uptime, so the deadline is uptime plus 120000 ms rather than a
        // wall-clock time.
        getHandler().postAtTime(task, SystemClock.uptimeMillis() + 120000L);
    }

    private void cancelTimeout(int accountId) {
        Runnable runnable = (Runnable) pendingSyncs.remove(accountId);
        if (runnable != null) {
            getHandler().removeCallbacks(runnable);
        }
    }
}
