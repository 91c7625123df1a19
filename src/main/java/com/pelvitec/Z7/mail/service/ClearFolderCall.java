/*
 * Calls the engine's selectAccount with the owner's account id; MailServiceImpl.clearFolders sends
 * it through checkThenRun, and remote exceptions propagate from onResult.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class ClearFolderCall implements RemoteCallback
{
	final MailServiceImpl owner;
	
	ClearFolderCall(MailServiceImpl owner)
	{
		this.owner = owner;
	}
	
	public void invoke(IZ7Email emailService)
			throws RemoteException
	{
		emailService.selectAccount(owner.accountId);
	}

	@Override
	public void onResult(Object obj)
	        throws RemoteException
	{
	    invoke((IZ7Email) obj);
	}
}
