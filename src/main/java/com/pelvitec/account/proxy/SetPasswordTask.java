/*
 * Task queued by ServiceApiImpl.setPassword through checkThenRun. It passes the password to
 * getStatus on the IZ7Common service and ignores any result.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;

class SetPasswordTask implements RemoteCallback {

	final ServiceApiImpl owner;
	final String password;
	
	SetPasswordTask(ServiceApiImpl owner, String password) {
		this.owner = owner;
		this.password = password;
	}
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Common) service);
	}
	
	public void execute(IZ7Common service) throws RemoteException {
		service.getStatus(password);
	}

}
