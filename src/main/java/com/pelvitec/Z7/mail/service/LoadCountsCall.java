/*
 * Reads three counts for the account with queryStatus, using the codes 258, 257 and 256, each with
 * true, and reports them together as one FolderFlags in that order.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class LoadCountsCall implements RemoteCallback
{
	final MailServiceImpl owner;
	final Callback callback;
	
	LoadCountsCall(MailServiceImpl owner, Callback callback)
	{
		this.owner = owner;
		this.callback = callback;
	}
	
	public void invoke(IZ7Email emailService)
			throws RemoteException
	{
		final int _folderNewMessages = 
				emailService.queryStatus(owner.accountId, 258, true);
		
		final int _newPriorityMessages = 
				emailService.queryStatus(owner.accountId, 257, true);
		
	    final int _loadedMessages = 
	    		emailService.queryStatus(owner.accountId, 256, true);
	    
		FolderFlags flags = new FolderFlags
				(
						_folderNewMessages,
						_newPriorityMessages,
						_loadedMessages
				);
		// The callback must be non-null; if any queryStatus throws, no FolderFlags is built and
		// the callback is not called.
		callback.onResult(flags);
	}

	@Override
	public void onResult(Object obj)
	        throws RemoteException
	{
	    invoke((IZ7Email) obj);
	}
}
