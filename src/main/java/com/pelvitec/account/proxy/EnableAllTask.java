/*
 * Task queued by ServiceApiImpl.enableAll through checkThenRun. It casts the service to IZ7Common
 * and calls configure with both flags set to true.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;

class EnableAllTask implements RemoteCallback {

	final ServiceApiImpl owner;
	
	EnableAllTask(ServiceApiImpl owner) {
		this.owner = owner;
	}
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Common) service);
	}
	
	public void execute(IZ7Common service) throws RemoteException {
		service.configure(true, true);
	}

}
