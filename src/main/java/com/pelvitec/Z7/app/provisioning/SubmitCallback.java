/*
 * Handles a submit result. When MSISDN validation is needed it shows that screen. Otherwise it
 * shows a wait layout and fetches connectors, with the response and error callbacks both delivered
 * on the owner handler's looper.
 */
package com.pelvitec.Z7.app.provisioning;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.HandlerCallback;
import com.pelvitec.account.proxy.ServiceApi;
import com.pelvitec.Z7.shared.Z7Logger;

class SubmitCallback implements Callback {
	
	final ProvConnectorsList owner;
	final ServiceApi task;
	
	SubmitCallback(ProvConnectorsList provConnectorsList, ServiceApi api) {
		this.owner = provConnectorsList;
		this.task = api;
	}

	
	@Override
	public void onResult(Object res) {
		onSubmitResult((Boolean)res);
	}
	
	public void onSubmitResult(final Boolean msisdnValidation) {
		if (msisdnValidation) {
			owner.showMsisdnValidation();
		} else {
			// A nonzero show_powered_by_seven integer selects the wait layout variant with
			// powered-by branding.
			int showPoweredBy = owner.getResources().getInteger(R.integer.show_powered_by_seven);
			if (showPoweredBy != 0) {
				owner.setContentView(R.layout.prov_wait_poweredbyseven);
			} else {
				owner.setContentView(R.layout.prov_wait);
			}

			owner.listShown = 0;
			try {
				Z7Logger.info("ProvConnectorsList", "submitTask: isIm? " + owner.provisioningState.isIm());
				task.fetchConnectors(
					owner.provisioningState.isIm()? new int[]{2}: new int[]{1},
					new HandlerCallback(owner.handler.getLooper(), new ConnectorsResponseCallback(this)),
					new HandlerCallback(owner.handler.getLooper(), new ErrorResultCallback(this)));
				// Message 50 works as a two-minute timeout (120000 ms): the connector response is
				// applied only while this message is still queued, and applying it removes the
				// message.
				owner.handler.sendEmptyMessageDelayed(50, 120000);
			} catch (Exception ex) {
				Z7Logger.severe("ProvConnectorsList", "getAvailableConnectors", ex);
				owner.showError(0, owner.getResources().getString(R.string.error_service_not_bound));
			}
		}
	}
	

}
