/*
 * Relays the service's connector reply to the owning FetchConnectorsTask: a ConnectorsResponse
 * goes to onSuccess, and an ErrorResult goes to onError.
 */
package com.pelvitec.account.proxy;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.provisioning.AvailableConnectorsCallbackStub;
import com.pelvitec.Z7.common.provisioning.ConnectorsResponse;

class ConnectorsListener extends AvailableConnectorsCallbackStub {

	final FetchConnectorsTask owner;
	
	ConnectorsListener(FetchConnectorsTask owner) {
		this.owner = owner;
	}
	
	@Override
	public void onResult(ConnectorsResponse response) {
		// Neither callback is null-checked, so both must be non-null.
		owner.onSuccess.onResult(response);
	}

	@Override
	public void onError(ErrorResult result) {
		owner.onError.onResult(result);
	}

}
