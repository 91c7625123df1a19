/*
 * Task queued by ServiceApiImpl.refresh through start. It casts the service to IZ7Common and calls
 * isSynced, ignoring any result.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;

class RefreshTask implements RemoteCallback {

	final ServiceApiImpl owner;
	
	RefreshTask(ServiceApiImpl owner) {
		this.owner = owner;
	}
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Common) service);
	}
	
	public void execute(IZ7Common service) throws RemoteException {
		service.isSynced();
	}

}
