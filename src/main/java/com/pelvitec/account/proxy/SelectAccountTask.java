/*
 * Task queued by ServiceApiImpl.selectAccount. It calls cancelAccount on the IZ7Common service
 * with the id carried by the given Validatable.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;

class SelectAccountTask implements RemoteCallback {

	SelectAccountTask(ServiceApiImpl owner, Validatable listener) {
		this.validator = listener;
		this.owner = owner;
	}
	
	final Validatable validator;
	final ServiceApiImpl owner;
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Common) service);
	}
	
	public void execute(IZ7Common service) throws RemoteException {
		// The Validatable must be an AccountIdHolder or this cast throws ClassCastException.
		// isValid is not checked, so an id of -1 is passed through unchanged.
		service.cancelAccount(((AccountIdHolder)validator).getAccountId());
	}

}
