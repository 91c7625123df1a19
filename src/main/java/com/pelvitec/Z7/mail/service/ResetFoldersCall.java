/*
 * Calls the engine's enable with the owner's account id; MailServiceImpl.refreshFolders starts it
 * without a callback, and remote exceptions propagate from onResult.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class ResetFoldersCall implements RemoteCallback
{
	final MailServiceImpl owner;
	
	ResetFoldersCall(MailServiceImpl owner)
	{
		this.owner = owner;
	}
	
	public void invoke(IZ7Email emailService)
			throws RemoteException
	{
		emailService.enable(owner.accountId);
	}

	@Override
	public void onResult(Object obj)
	        throws RemoteException
	{
	    invoke((IZ7Email) obj);
	}
}
