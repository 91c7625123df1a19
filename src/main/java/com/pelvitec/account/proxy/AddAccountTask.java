/*
 * Sends the account bundle to the IZ7Common service and wraps the returned id in an
 * AccountIdHolder for the optional lifecycle callback. ServiceApiImpl.addAccount hands this task
 * to the dispatcher's checkWithFallback.
 */
package com.pelvitec.account.proxy;

import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.account2.LifecycleCallback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;

class AddAccountTask implements RemoteCallback {

	final ServiceApiImpl owner;
	final Bundle bundle;
	final LifecycleCallback callback;
	
	AddAccountTask(ServiceApiImpl owner, Bundle bundle, LifecycleCallback callback) {
		this.owner = owner;
		this.bundle = bundle;
		this.callback = callback;
	}
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Common) service);
	}
	
	public void execute(IZ7Common service) throws RemoteException {
		int accountId = service.sendRequest(bundle);
		// With no callback the returned id is dropped. A returned -1 reaches the callback as a
		// holder whose isValid is false.
		if (callback != null) {
			AccountIdHolder holder = new AccountIdHolder(accountId);
			callback.onResult(holder);
		}
	}

}
