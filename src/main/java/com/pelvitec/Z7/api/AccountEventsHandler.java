package com.pelvitec.Z7.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.system.SystemManager;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants.SystemCallbackType;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each account's "syncing_email" flag in step with the content update start and complete
 * callbacks from the system manager. A timeout clears the flag if the complete callback never
 * arrives.
 */
public class AccountEventsHandler {
    public static final String TAG = "AccountEventsHandler";

    /** Time after which an unfinished content update is no longer treated as syncing. */
    private static final int CONTENT_UPDATE_TIMEOUT = 1000 * 60 * 2; // 2 minutes

    private final ClientAccountManager mAccountManager;

    public AccountEventsHandler(Handler handler, SystemManager systemManager, ClientAccountManager accountManager){
        mAccountManager = accountManager;
        // Registration happens in the constructor, so callbacks are delivered as soon as this
        // handler exists.
        systemManager.registerCallback(new AccountEventsConnectionListener(handler));
    }

    /**
     * Makes sure the account knows when content update has started and completed
     */
    private class AccountEventsConnectionListener extends Z7ConnectionListener {
        /** hold mapping of call backs to pass to handler to time out content updates */
        private Map<Integer, Runnable> mTimeoutCallbacks = new HashMap<Integer, Runnable>();

        public AccountEventsConnectionListener(Handler handler) {
            super(handler);
        }

        @Override
        public void onCallback(Bundle callback) {
            SystemCallbackType cbType = SystemCallbackType.fromId(callback.getInt("event-id"));
            if (cbType != null) {
                Z7Logger.v(TAG, "onCallback: " + cbType);
                switch (cbType) {

                case Z7_CALLBACK_CONTENT_UPDATE_STARTED:
                case Z7_CALLBACK_CONTENT_UPDATE_COMPLETED:
                    handleContentUpdateCallback(callback, cbType);
                    break;
                }
            }
        }

        private void handleContentUpdateCallback(Bundle callback, SystemCallbackType cbType) {
            int updateReason = callback.getInt("sync_reason", 0);
            Z7Logger.v(TAG, "handleContentUpdateCallback: " + cbType + "; data=" + callback);
            int accountId = callback.getInt("account_id");
            // Callbacks with no sync reason (0 or absent) or a non-positive account id are
            // ignored, and the flag is left as it was.
            if ((updateReason != 0) && (accountId > 0)) {
            	boolean toggleState = (cbType == SystemCallbackType.Z7_CALLBACK_CONTENT_UPDATE_STARTED);
            	ClientAccount account = mAccountManager.getAccount(accountId);
            	account.toggleState("syncing_email", toggleState);
            	if (toggleState){
            		// Start a timeout, Make sure we don't get stuck in the syncing state
            		addTimeoutCallback(accountId);
            	} else {
            		removeTimeoutCallback(accountId);
            	}
            }
        }

        /**Add a timeout so we don't get stuck in the syncing state
         * @param accountId - id of the account that's syncing */
        private void addTimeoutCallback(final int accountId) {
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    // The entry is dropped first, so a later complete callback finds nothing to
                    // cancel.
                    mTimeoutCallbacks.remove(accountId);
                    ClientAccount account = mAccountManager.getAccount(accountId);
                    account.toggleState("syncing_email", false);
                }
            };
            // Only one tracked timeout per account id. A later start cancels and replaces the earlier one.
            removeTimeoutCallback(accountId);
            mTimeoutCallbacks.put(accountId, callback);
            // The deadline is 120000 ms of uptime from now. Uptime stops during deep sleep, so in
            // wall-clock time the timeout can fire later than two minutes.
            getHandler().postAtTime(callback, SystemClock.uptimeMillis() + CONTENT_UPDATE_TIMEOUT);
        }

        /** remove the timeout callback if needed (from the mTimeoutCallbacks as well */
        private void removeTimeoutCallback(int accountId){
            Runnable callback = mTimeoutCallbacks.remove(accountId);
            if (callback != null){
                getHandler().removeCallbacks(callback);
            }
        }
    }

}
