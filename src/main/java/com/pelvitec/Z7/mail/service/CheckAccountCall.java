/*
 * Issues queryTotal for the owner's account with the arguments 256 and 1 and ignores any result;
 * MailServiceImpl.runCheckAccount sends it through checkWithFallback with a LifecycleCallback.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class CheckAccountCall implements RemoteCallback
{
	final MailServiceImpl owner;
	
	CheckAccountCall(MailServiceImpl owner)
	{
		this.owner = owner;
	}
	
	public void invoke(IZ7Email emailService)
			throws RemoteException
	{
		emailService.queryTotal(owner.accountId, 256, 1);
	}

	@Override
	public void onResult(Object obj)
        throws RemoteException
    {
        invoke((IZ7Email) obj);
    }
}
