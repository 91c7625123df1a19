/*
 * Calls the engine's setPimItem with the account id and a new UpdateFoldersListener that holds
 * this call, so the outcome arrives later at that listener, which reads this call's callback.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.LifecycleCallback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class UpdateFoldersCall implements RemoteCallback
{
	final MailServiceImpl owner ;
	final LifecycleCallback callback;
	
    UpdateFoldersCall(MailServiceImpl owner , LifecycleCallback callback)
    {
        this.owner = owner;
    	this.callback = callback;
    }

    public void invoke(IZ7Email emailService)
        throws RemoteException
    {
        emailService.setPimItem(this.owner.accountId,
                new UpdateFoldersListener(this));
    }

	@Override
	public void onResult(Object obj)
	        throws RemoteException
	{
	    invoke((IZ7Email) obj);
	}
}
