/*
 * Sets one integer flag on the email the folder session refers to, through setEmailFlag with the
 * email id from the reference's toEmailId; no callback is involved.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class FolderCountCall implements RemoteCallback
{
	final FolderSession folder;
	final int flag;
	
	FolderCountCall(FolderSession folder, int flag)
	{
		this.folder = folder;
		this.flag = flag;
	}
	
	@Override
	public void onResult(Object value) throws RemoteException
	{
		invoke((IZ7Email) value);
	}
	
	public void invoke(IZ7Email value)
		throws RemoteException
	{
		value.setEmailFlag(folder.ref.toEmailId(), flag);
	}
}
