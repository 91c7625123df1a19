/*
 * Task queued by AccountApiImpl.setEnabled. When it runs with the IZ7Email service, it calls
 * setEnabled with the owner's account id and the flag captured when the task was built.
 */
package com.pelvitec.account.proxy;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class SetEnabledTask implements RemoteCallback {

	final AccountApiImpl owner;
	final boolean enabled;

	SetEnabledTask(AccountApiImpl owner, boolean enabled) {
		this.owner = owner;
		this.enabled = enabled;
	}
	
	@Override
	public void onResult(Object service) throws RemoteException {
		execute((IZ7Email) service);
	}
	
	public void execute(IZ7Email service) throws RemoteException {
		service.setEnabled(owner.accountId, enabled);
	}

}
