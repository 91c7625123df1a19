/*
 * Task queued by AccountApiImpl.updateParameters. When it runs with the IZ7Email service, it
 * passes the owner's account id and the parameters to setAccountParameters.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.account.AccountParameters;

class UpdateParametersTask implements RemoteCallback {

	final AccountApiImpl owner;
	/**
	 * Holds the reference passed in, so the parameters object sent is the caller's own instance.
	 */
	final AccountParameters parameters;
	
	UpdateParametersTask(AccountApiImpl owner, AccountParameters parameters) {
		this.owner = owner;
		this.parameters = parameters;
	}
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Email) service);
	}
	
	public void execute(IZ7Email service) throws RemoteException {
		service.setAccountParameters(owner.accountId, parameters);
	}

}
