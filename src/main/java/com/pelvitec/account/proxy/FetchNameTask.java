/*
 * Task queued by ServiceApiImpl.fetchName through start. It asks the IZ7Common service isReady and
 * passes that answer to the callback.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;

class FetchNameTask implements RemoteCallback {

	final ServiceApiImpl owner;
	final Callback callback;
	
	FetchNameTask(ServiceApiImpl owner, Callback callback) {
		this.callback = callback;
		this.owner = owner;
	}
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Common) service);
	}
	
	public void execute(IZ7Common service) throws RemoteException {
		// With a null callback the service is never queried at all.
		if (callback != null) {
			callback.onResult(service.isReady());
		}
	}

}
