package com.pelvitec.Z7.service;

import android.os.Bundle;

import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.ChangeListener;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Each change sends two bundles to the same request, in order. First goes a bundle typed by
 * outcome. Then goes a status bundle holding the state as "id".
 */
class AddAccountResponder implements ChangeListener {
	
	private final EngineBridge engine;
	private final int requestId;

	public AddAccountResponder(EngineBridge engine, int requestId) {
		this.engine = engine;
		this.requestId = requestId;
	}

	@Override
	public void onChanged(final int accountState, final boolean provisioningSucceeded) {
		Z7Logger.fine("Z7CommonAdapter", "AddAccountResponseListener id:"
				+ accountState + " proceed:" + provisioningSucceeded);
	
		Bundle b;
		final CallbackType type; 
		final int status;
		// 6: certificate acceptance required, 7: provisioning failed
		switch (accountState) {
		// Certificate-required and failed both report status 5; every other state reports 4 when
		// it succeeded and 5 when it failed (4 with a failure: wrong user name or password).
		case 6:
			type = CallbackType.Z7_CALLBACK_PROVISIONING_CERTIFICATE_REQUIRED;
			status = 5;				
			break;	
		case 7:
			type = CallbackType.Z7_CALLBACK_PROVISIONING_FAILED;
			status = 5;				
			break;
		default:
			type = CallbackType.Z7_CALLBACK_PROVISIONING_SUCCESS;	
			status = provisioningSucceeded ? 4 : 5;
			break;
		}

		b = engine.buildBundle(type.getValue(), accountState);
		engine.sendBundle(b, requestId);

		Bundle result = new Bundle();
		result.putInt("id", accountState);
		// fillBundle adds the status fields to the bundle holding the id; its result is what gets
		// sent.
		result = engine.fillBundle(99, status, 0, null, result);
		engine.sendBundle(result, requestId);
	
	}

}
