/*
 * Reacts to connection events for the join screen. Each bundle's event-id is mapped to a
 * CallbackType, and only connect-state changes are handled. Such a change updates
 * ProvJoin.connected and shows a no-connection status when the link drops.
 */
package com.pelvitec.app.ping;

import android.os.Bundle;
import android.os.Handler;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

/*package*/ class JoinCallbackHandler extends ConnectionListener {

    public JoinCallbackHandler(ProvJoin join, Handler handler) {
        super(handler);
        this.join = join;
    }

    ProvJoin join;

    @Override
    public void onBundle(Bundle bundle) {
        CallbackType callbackType = CallbackType.fromValue(bundle.getInt("event-id"));
        // A null type is skipped, so only recognised events reach the switch.
        if (callbackType != null) {
            Z7Logger.finest("ProvJoin", "handling " + callbackType);
            switch (callbackType) {
            case Z7_CALLBACK_CONNECT_STATE_CHANGED:
                // When the bundle lacks is_connected, the client app is asked for its current
                // state instead.
                boolean conn = bundle.containsKey("is_connected") ?
                        bundle.getBoolean("is_connected") : join.clientApp.isConnected();
                // Comparing with the stored flag makes repeated bundles with the same state a
                // no-op. A change to connected only updates the flag and shows nothing.
                if (join.connected != conn) { //connection state has changed
                    join.connected = conn;
                    if (!join.connected) {
                        join.showStatus(R.string.err_txt_ping_no_connection);
                    }
                }
                break;
            }
        }
    }

}
