/*
 * Connection listener for the connectors-list screen that reads each bundle's event id. It reacts
 * to connection state changes and available upgrades, and ignores unknown or other ids.
 */
package com.pelvitec.Z7.app.provisioning;

import android.os.Bundle;
import android.os.Handler;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.token.Result;

class ProvEventHandler extends ConnectionListener {
	
	final ProvConnectorsList owner;

	public ProvEventHandler(ProvConnectorsList provConnectorsList,
			Handler handler) {
		super(handler);
		this.owner = provConnectorsList;
	}

	@Override
	public void onBundle(final Bundle b) {
		CallbackType type = CallbackType.fromId(b.getInt("event-id"));
		if (type == null) {
			return;
		}
		Z7Logger.finest("ProvConnectorsList", "handling " + type);
		switch (type) {
		case Z7_CALLBACK_CONNECT_STATE_CHANGED: {
			boolean bool = false;
			// The bundle's is_connected flag takes priority; without it, the client app's current
			// connection state is used.
			if (b.containsKey("is_connected")) {
				bool = b.getBoolean("is_connected");
			} else {
				bool = owner.clientApp.isConnected();
			}

			if (owner.pendingSelection != bool) {
				// The flag is stored only when it changes, and only a change to disconnected shows
				// the connection failure, so repeated disconnect events show it once.
				if ((owner.pendingSelection = bool) == false) {
					String msg = owner.getResources().getString(R.string.connection_failure);
					owner.showError(Result.CONNECTION_FAILURE.code(), msg);
				}
			}
			break;
		}

		case Z7_CALLBACK_UPGRADE_AVAILABLE: {
			owner.showUpgradeDialog(b);
			break;
		}
		
		default:
			break;
		}		
	}
}
