package com.pelvitec.Z7.common;

import android.os.Binder;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvitec.Z7.common.account.AccountParameters;
import com.pelvitec.Z7.common.pim.UpdateFoldersCallback;
import com.pelvitec.Z7.common.pim.UpdateFoldersCallbackStub;

import java.util.Map;

/**
 * Service side of IZ7Email. Each transaction code below maps to one method, and the order in which
 * each case reads its arguments is the wire format that Z7EmailProxy writes.
 */
public abstract class Z7EmailStub extends Binder implements IZ7Email
{
	static final String DESCRIPTOR = "com.pelvitec.Z7.common.IZ7Email";

	public Z7EmailStub()
	{
		attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Within the same process the stub itself is returned; otherwise a Z7EmailProxy wraps the binder.
	 */
	public static IZ7Email asInterface(IBinder obj)
	{
		if (obj == null)
			return null;
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (iin != null && iin instanceof IZ7Email)
			return (IZ7Email) iin;
		return new Z7EmailProxy(obj);
	}

	public IBinder asBinder()
	{
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		switch (code)
		{
		case INTERFACE_TRANSACTION:
			reply.writeString(DESCRIPTOR);
			return true;
		case 1: // updateTimestamp
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			int contentId = data.readInt();
			int folderId = data.readInt();
			long id = data.readLong();
			updateTimestamp(accountId, contentId, folderId, id);
			reply.writeNoException();
			return true;
		}
		case 2: // deleteEmails
		{
			data.enforceInterface(DESCRIPTOR);
			Z7EmailId[] ids = (Z7EmailId[]) data.createTypedArray(Z7EmailId.CREATOR);
			deleteEmails(ids);
			reply.writeNoException();
			return true;
		}
		case 3: // sync
		{
			data.enforceInterface(DESCRIPTOR);
			sync();
			reply.writeNoException();
			return true;
		}
		case 4: // setMessageFlags
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			int sourceFolder = data.readInt();
			long id = data.readLong();
			int destinationFolder = data.readInt();
			setMessageFlags(accountId, sourceFolder, id, destinationFolder);
			reply.writeNoException();
			return true;
		}
		case 5: // setReadState
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			int folderId = data.readInt();
			long id = data.readLong();
			boolean isRead = data.readInt() != 0;
			setReadState(accountId, folderId, id, isRead);
			reply.writeNoException();
			return true;
		}
		case 6: // setEmailsRead
		{
			data.enforceInterface(DESCRIPTOR);
			Z7EmailId[] ids = (Z7EmailId[]) data.createTypedArray(Z7EmailId.CREATOR);
			boolean read = data.readInt() != 0;
			setEmailsRead(ids, read);
			reply.writeNoException();
			return true;
		}
		case 7: // updateFolder
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			int folderId = data.readInt();
			long messageId = data.readLong();
			int action = data.readInt();
			updateFolder(accountId, folderId, messageId, action);
			reply.writeNoException();
			return true;
		}
		case 8: // removeItem
		{
			data.enforceInterface(DESCRIPTOR);
			String searchString = data.readString();
			removeItem(searchString);
			reply.writeNoException();
			return true;
		}
		case 9: // reset
		{
			data.enforceInterface(DESCRIPTOR);
			reset();
			reply.writeNoException();
			return true;
		}
		case 10: // updateField
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			int messageId = data.readInt();
			int pos = data.readInt();
			String filename = data.readString();
			updateField(accountId, messageId, pos, filename);
			reply.writeNoException();
			return true;
		}
		case 11: // queryFolderCount
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			int messageId = data.readInt();
			int pos = data.readInt();
			queryFolderCount(accountId, messageId, pos);
			reply.writeNoException();
			return true;
		}
		case 12: // setFolderFlags
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			int messageId = data.readInt();
			setFolderFlags(accountId, messageId);
			reply.writeNoException();
			return true;
		}
		case 13: // moveMessage
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			long messageId = data.readLong();
			int taskId = data.readInt();
			moveMessage(accountId, messageId, taskId);
			reply.writeNoException();
			return true;
		}
		case 14: // insertRecord
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			long messageId = data.readLong();
			int size = data.readInt();
			boolean fullDownload = data.readInt() != 0;
			String contentType = data.readString();
			int _result = insertRecord(accountId, messageId, size, fullDownload, contentType);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case 15: // setAccountParameters
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			AccountParameters params = 0 != data.readInt() ? (AccountParameters) AccountParameters.CREATOR.createFromParcel(data) : null;
			setAccountParameters(accountId, params);
			reply.writeNoException();
			return true;
		}
		case 16: // setActiveAccount
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			setActiveAccount(accountId);
			reply.writeNoException();
			return true;
		}
		case 17: // selectAccount
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			selectAccount(accountId);
			reply.writeNoException();
			return true;
		}
		case 18: // setEnabled
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			int direction = data.readInt();
			boolean folder = data.readInt() != 0;
			int _result = setEnabled(accountId, direction, folder);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case 19: // setProperties
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			Map folderSyncModes = data.readHashMap(getClass().getClassLoader());
			setProperties(accountId, folderSyncModes);
			reply.writeNoException();
			return true;
		}
		case 20: // hasPermission
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			int direction = data.readInt();
			String type = data.readString();
			boolean _result = hasPermission(accountId, direction, type);
			reply.writeNoException();
			reply.writeInt(_result ? 1 : 0);
			return true;
		}
		case 21: // createIntent
		{
			data.enforceInterface(DESCRIPTOR);
			Bundle bundle = 0 != data.readInt() ? Bundle.CREATOR.createFromParcel(data) : null;
			Intent _result = createIntent(bundle);
			reply.writeNoException();
			if (_result != null) {
				reply.writeInt(1);
				_result.writeToParcel(reply, 0);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		case 22: // enable
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			enable(accountId);
			reply.writeNoException();
			return true;
		}
		case 23: // setDefaultName
		{
			data.enforceInterface(DESCRIPTOR);
			String searchString = data.readString();
			setDefaultName(searchString);
			reply.writeNoException();
			return true;
		}
		case 24: // setIntValue
		{
			data.enforceInterface(DESCRIPTOR);
			long contactId = data.readLong();
			setIntValue(contactId);
			reply.writeNoException();
			return true;
		}
		case 25: // insertEmail
		{
			data.enforceInterface(DESCRIPTOR);
			Z7EmailData emailData = 0 != data.readInt() ? (Z7EmailData) Z7EmailData.CREATOR.createFromParcel(data) : null;
			Uri _result = insertEmail(emailData);
			reply.writeNoException();
			if (_result != null) {
				reply.writeInt(1);
				_result.writeToParcel(reply, 0);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		case 26: // updateEmail
		{
			data.enforceInterface(DESCRIPTOR);
			Uri uri = 0 != data.readInt() ? Uri.CREATOR.createFromParcel(data) : null;
			Z7EmailData emailData = 0 != data.readInt() ? (Z7EmailData) Z7EmailData.CREATOR.createFromParcel(data) : null;
			updateEmail(uri, emailData);
			reply.writeNoException();
			return true;
		}
		case 27: // saveAttachment
		{
			data.enforceInterface(DESCRIPTOR);
			Uri uri = 0 != data.readInt() ? Uri.CREATOR.createFromParcel(data) : null;
			Z7AttachmentInfo attachment = 0 != data.readInt() ? (Z7AttachmentInfo) Z7AttachmentInfo.CREATOR.createFromParcel(data) : null;
			saveAttachment(uri, attachment);
			reply.writeNoException();
			return true;
		}
		case 28: // setUriState
		{
			data.enforceInterface(DESCRIPTOR);
			Uri uri = 0 != data.readInt() ? Uri.CREATOR.createFromParcel(data) : null;
			int status = data.readInt();
			setUriState(uri, status);
			reply.writeNoException();
			return true;
		}
		case 29: // deleteUri
		{
			data.enforceInterface(DESCRIPTOR);
			Uri uri = 0 != data.readInt() ? Uri.CREATOR.createFromParcel(data) : null;
			deleteUri(uri);
			reply.writeNoException();
			return true;
		}
		case 30: // countItems
		{
			data.enforceInterface(DESCRIPTOR);
			Uri uri = 0 != data.readInt() ? Uri.CREATOR.createFromParcel(data) : null;
			int _result = countItems(uri);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case 31: // setEmailFlag
		{
			data.enforceInterface(DESCRIPTOR);
			Z7EmailId emailId = 0 != data.readInt() ? (Z7EmailId) Z7EmailId.CREATOR.createFromParcel(data) : null;
			int action = data.readInt();
			setEmailFlag(emailId, action);
			reply.writeNoException();
			return true;
		}
		case 32: // relogin
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			String password = data.readString();
			int _result = relogin(accountId, password);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case 33: // reloginIgnoringCertificate
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			int _result = reloginIgnoringCertificate(accountId);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case 34: // setOption
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			String password = data.readString();
			setOption(accountId, password);
			reply.writeNoException();
			return true;
		}
		case 35: // setFolderName
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			String newName = data.readString();
			boolean flag = data.readInt() != 0;
			setFolderName(accountId, newName, flag);
			reply.writeNoException();
			return true;
		}
		case 36: // queryTotal
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			int contentId = data.readInt();
			int totalUnsyncedItemCount = data.readInt();
			int _result = queryTotal(accountId, contentId, totalUnsyncedItemCount);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case 37: // setEnabled
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			boolean disconnectImmediately = data.readInt() != 0;
			setEnabled(accountId, disconnectImmediately);
			reply.writeNoException();
			return true;
		}
		case 38: // disable
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			disable(accountId);
			reply.writeNoException();
			return true;
		}
		case 39: // clearSearchResults
		{
			data.enforceInterface(DESCRIPTOR);
			clearSearchResults();
			reply.writeNoException();
			return true;
		}
		case 40: // createMeetingResponse
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			long messageId = data.readLong();
			int meetingRequest = data.readInt();
			int taskId = data.readInt();
			String taskResult = data.readString();
			Uri _result = createMeetingResponse(accountId, messageId, meetingRequest, taskId, taskResult);
			reply.writeNoException();
			if (_result != null) {
				reply.writeInt(1);
				_result.writeToParcel(reply, 0);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		case 41: // setEmailTexts
		{
			data.enforceInterface(DESCRIPTOR);
			Z7EmailId emailId = 0 != data.readInt() ? (Z7EmailId) Z7EmailId.CREATOR.createFromParcel(data) : null;
			String key = data.readString();
			String value = data.readString();
			setEmailTexts(emailId, key, value);
			reply.writeNoException();
			return true;
		}
		case 42: // setIntValue
		{
			data.enforceInterface(DESCRIPTOR);
			int accountId = data.readInt();
			UpdateFoldersCallback listener = UpdateFoldersCallbackStub.asInterface(data.readStrongBinder());
			setIntValue(accountId, listener);
			reply.writeNoException();
			return true;
		}
		}
		return super.onTransact(code, data, reply, flags);
	}
}
