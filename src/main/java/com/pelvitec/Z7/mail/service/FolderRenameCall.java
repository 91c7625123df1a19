/*
 * Passes an old and a new name to the engine's setEmailTexts for the email id derived from the
 * folder session's reference; there is no callback, and remote exceptions propagate from onResult.
 */
package com.pelvitec.Z7.mail.service;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class FolderRenameCall implements RemoteCallback
{
	final FolderSession folder;
	final String oldName;
	final String newName;
	
	FolderRenameCall(FolderSession folder, String oldName, String newName)
	{
		this.folder = folder;
		this.oldName = oldName;
		this.newName = newName;
	}
	
	@Override
	public void onResult(Object value) throws RemoteException
	{
		invoke((IZ7Email) value);
	}
	
	public void invoke(IZ7Email value)
		throws RemoteException
	{
		value.setEmailTexts(folder.ref.toEmailId(), oldName, newName);
	}
}
