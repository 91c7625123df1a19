/*
 * Task queued by ServiceApiImpl.deleteAccountByName through start. When it runs, it casts the
 * service to IZ7Common and calls clearKey with the account name captured at construction.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;

class DeleteByNameTask implements RemoteCallback {

	final ServiceApiImpl owner;
	final String accountName;
	
	DeleteByNameTask(ServiceApiImpl owner, String accountName) {
		this.owner = owner;
		this.accountName = accountName;
	}
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Common) service);
	}
	
	public void execute(IZ7Common service) throws RemoteException {
		service.clearKey(accountName);
	}

}
