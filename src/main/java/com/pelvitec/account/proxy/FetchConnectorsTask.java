/*
 * Registers the given ids with the IZ7Common service together with a ConnectorsListener. That
 * listener later forwards the service's reply to this task's onSuccess or onError callback.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;

class FetchConnectorsTask implements RemoteCallback {

	final ServiceApiImpl owner;
	final int[] ids;
	/**
	 * Package-private, as is onError, so ConnectorsListener can reach both through its owner
	 * reference.
	 */
	final Callback onSuccess;
	final Callback onError;
	
	FetchConnectorsTask(ServiceApiImpl owner, int[] ids, Callback onSuccess, Callback onError) {
		this.owner = owner;
		this.ids = ids;
		this.onSuccess = onSuccess;
		this.onError = onError;
	}

	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Common) service);
	}

	public void execute(IZ7Common service) throws RemoteException {
		service.registerIds(ids, new ConnectorsListener(this));
	}

}
