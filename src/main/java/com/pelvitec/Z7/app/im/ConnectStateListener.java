/*
 * Connection listener for the chat list that reads the event id from each bundle. For a
 * connect-state change, it copies is_connected into the activity's foreground flag and refreshes
 * the chat adapter only when that value actually flips.
 */
package com.pelvitec.Z7.app.im;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

public class ConnectStateListener extends ConnectionListener {

    final AllChatsActivity activity;

    public ConnectStateListener(AllChatsActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onBundle(Bundle bundle) {

        Z7Logger.finest("AllChatsActivity", "ChatView listener. " + bundle);

        CallbackType type = CallbackType.fromId(bundle.
                getInt("event-id"));

        // Ids that fromId does not map yield null and are skipped; a bundle without event-id is
        // read as 0.
        if (type != null) {
            Z7Logger.finest("AllChatsActivity", "handling " + type);
            switch (type) {
                case Z7_CALLBACK_CONNECT_STATE_CHANGED:
                    if (bundle.containsKey("is_connected")) {
                        boolean connected = bundle.getBoolean("is_connected");
                        // Comparing first avoids redrawing the list when a repeated event reports
                        // the same state.
                        if (connected != activity.foreground) {
                            activity.foreground = connected;
                            activity.chatAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    }
}
