package com.pelvitec.Z7.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvitec.Z7.common.account.AccountParameters;
import com.pelvitec.Z7.common.pim.UpdateFoldersCallback;

import java.util.Map;

/**
 * Client side of IZ7Email: writes each call into a Parcel in the order Z7EmailStub reads it and
 * sends it under the stub's transaction code.
 */
class Z7EmailProxy implements IZ7Email
{
	private final IBinder remote;

	Z7EmailProxy(IBinder remote)
	{
		this.remote = remote;
	}

	public IBinder asBinder()
	{
		return remote;
	}

	public void updateTimestamp(int accountId, int contentId, int folderId, long id) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(contentId);
			_data.writeInt(folderId);
			_data.writeLong(id);
			remote.transact(1, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void deleteEmails(Z7EmailId[] ids) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeTypedArray(ids, 0);
			remote.transact(2, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void sync() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			remote.transact(3, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void setMessageFlags(int accountId, int sourceFolder, long id, int destinationFolder) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(sourceFolder);
			_data.writeLong(id);
			_data.writeInt(destinationFolder);
			remote.transact(4, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void setReadState(int accountId, int folderId, long id, boolean isRead) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(folderId);
			_data.writeLong(id);
			_data.writeInt(isRead ? 1 : 0);
			remote.transact(5, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void setEmailsRead(Z7EmailId[] ids, boolean read) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeTypedArray(ids, 0);
			_data.writeInt(read ? 1 : 0);
			remote.transact(6, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void updateFolder(int accountId, int folderId, long messageId, int action) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(folderId);
			_data.writeLong(messageId);
			_data.writeInt(action);
			remote.transact(7, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void removeItem(String searchString) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeString(searchString);
			remote.transact(8, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void reset() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			remote.transact(9, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void updateField(int accountId, int messageId, int pos, String filename) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(messageId);
			_data.writeInt(pos);
			_data.writeString(filename);
			remote.transact(10, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void queryFolderCount(int accountId, int messageId, int pos) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(messageId);
			_data.writeInt(pos);
			remote.transact(11, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void setFolderFlags(int accountId, int messageId) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(messageId);
			remote.transact(12, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void moveMessage(int accountId, long messageId, int taskId) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeLong(messageId);
			_data.writeInt(taskId);
			remote.transact(13, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public int insertRecord(int accountId, long messageId, int size, boolean fullDownload, String contentType) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeLong(messageId);
			_data.writeInt(size);
			_data.writeInt(fullDownload ? 1 : 0);
			_data.writeString(contentType);
			remote.transact(14, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	public void setAccountParameters(int accountId, AccountParameters params) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			if (params != null) {
				_data.writeInt(1);
				params.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			remote.transact(15, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void setActiveAccount(int accountId) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			remote.transact(16, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void selectAccount(int accountId) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			remote.transact(17, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public int setEnabled(int accountId, int direction, boolean folder) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(direction);
			_data.writeInt(folder ? 1 : 0);
			remote.transact(18, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	public void setProperties(int accountId, Map folderSyncModes) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeMap(folderSyncModes);
			remote.transact(19, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public boolean hasPermission(int accountId, int direction, String type) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(direction);
			_data.writeString(type);
			remote.transact(20, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt() != 0;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	public Intent createIntent(Bundle bundle) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		Intent _result;
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			if (bundle != null) {
				_data.writeInt(1);
				bundle.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			remote.transact(21, _data, _reply, 0);
			_reply.readException();
			_result = 0 != _reply.readInt() ? Intent.CREATOR.createFromParcel(_reply) : null;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	public void enable(int accountId) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			remote.transact(22, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void setDefaultName(String searchString) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeString(searchString);
			remote.transact(23, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void setIntValue(long contactId) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeLong(contactId);
			remote.transact(24, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public Uri insertEmail(Z7EmailData emailData) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		Uri _result;
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			if (emailData != null) {
				_data.writeInt(1);
				emailData.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			remote.transact(25, _data, _reply, 0);
			_reply.readException();
			_result = 0 != _reply.readInt() ? Uri.CREATOR.createFromParcel(_reply) : null;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	public void updateEmail(Uri uri, Z7EmailData emailData) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			if (uri != null) {
				_data.writeInt(1);
				uri.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			if (emailData != null) {
				_data.writeInt(1);
				emailData.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			remote.transact(26, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void saveAttachment(Uri uri, Z7AttachmentInfo attachment) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			if (uri != null) {
				_data.writeInt(1);
				uri.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			if (attachment != null) {
				_data.writeInt(1);
				attachment.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			remote.transact(27, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void setUriState(Uri uri, int status) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			if (uri != null) {
				_data.writeInt(1);
				uri.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			_data.writeInt(status);
			remote.transact(28, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void deleteUri(Uri uri) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			if (uri != null) {
				_data.writeInt(1);
				uri.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			remote.transact(29, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public int countItems(Uri uri) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			if (uri != null) {
				_data.writeInt(1);
				uri.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			remote.transact(30, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	public void setEmailFlag(Z7EmailId emailId, int action) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			if (emailId != null) {
				_data.writeInt(1);
				emailId.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			_data.writeInt(action);
			remote.transact(31, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public int relogin(int accountId, String password) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeString(password);
			remote.transact(32, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	public int reloginIgnoringCertificate(int accountId) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			remote.transact(33, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	public void setOption(int accountId, String password) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeString(password);
			remote.transact(34, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void setFolderName(int accountId, String newName, boolean flag) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeString(newName);
			_data.writeInt(flag ? 1 : 0);
			remote.transact(35, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public int queryTotal(int accountId, int contentId, int totalUnsyncedItemCount) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(contentId);
			_data.writeInt(totalUnsyncedItemCount);
			remote.transact(36, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	public void setEnabled(int accountId, boolean disconnectImmediately) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(disconnectImmediately ? 1 : 0);
			remote.transact(37, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void disable(int accountId) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			remote.transact(38, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void clearSearchResults() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			remote.transact(39, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public Uri createMeetingResponse(int accountId, long messageId, int meetingRequest, int taskId, String taskResult) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		Uri _result;
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeLong(messageId);
			_data.writeInt(meetingRequest);
			_data.writeInt(taskId);
			_data.writeString(taskResult);
			remote.transact(40, _data, _reply, 0);
			_reply.readException();
			_result = 0 != _reply.readInt() ? Uri.CREATOR.createFromParcel(_reply) : null;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	public void setEmailTexts(Z7EmailId emailId, String key, String value) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			if (emailId != null) {
				_data.writeInt(1);
				emailId.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			_data.writeString(key);
			_data.writeString(value);
			remote.transact(41, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void setIntValue(int accountId, UpdateFoldersCallback listener) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7EmailStub.DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
			remote.transact(42, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}
}
