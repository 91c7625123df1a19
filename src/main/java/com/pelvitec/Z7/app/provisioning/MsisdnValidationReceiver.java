/*
 * Reacts to a blocked MSISDN validation broadcast by dropping the pending connector fetch and
 * showing the validation screen.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.shared.Z7Logger;

class MsisdnValidationReceiver extends BroadcastReceiver {
	
	final ProvConnectorsList owner;

	MsisdnValidationReceiver(ProvConnectorsList provConnectorsList) {
		this.owner = provConnectorsList;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.valrevio.Z7.MSISDN_VALIDATION_STATE".equals(action)) {
			if (intent.getBooleanExtra("validation_blocked", false)) {
				Z7Logger.finest("ProvConnectorsList", "Failed msisdn validation blocks usage");
				// Removing message 50 also causes a later connector response to be ignored,
				// because that response is applied only while message 50 is still queued.
				owner.handler.removeMessages(50);
				owner.showMsisdnValidation();
			}
			
		}
	}
}
