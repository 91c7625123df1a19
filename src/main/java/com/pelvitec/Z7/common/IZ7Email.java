package com.pelvitec.Z7.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.pelvitec.Z7.common.account.AccountParameters;
import com.pelvitec.Z7.common.pim.UpdateFoldersCallback;

import java.util.Map;

/**
 * Binder contract of the engine's email service, served by Z7EmailStub (EmailAdapter in the engine)
 * and called through Z7EmailProxy. Each method is one transaction code in the stub.
 */
public interface IZ7Email extends IInterface {
	public void updateTimestamp(int accountId, int contentId, int folderId, long id) throws RemoteException;
	public void deleteEmails(Z7EmailId[] ids) throws RemoteException;
	public void sync() throws RemoteException;
	public void setMessageFlags(int accountId, int sourceFolder, long id, int destinationFolder) throws RemoteException;
	public void setReadState(int accountId, int folderId, long id, boolean isRead) throws RemoteException;
	public void setEmailsRead(Z7EmailId[] ids, boolean read) throws RemoteException;
	public void updateFolder(int accountId, int folderId, long messageId, int action) throws RemoteException;
	public void removeItem(String searchString) throws RemoteException;
	public void reset() throws RemoteException;
	public void updateField(int accountId, int messageId, int pos, String filename) throws RemoteException;
	public void queryFolderCount(int accountId, int messageId, int pos) throws RemoteException;
	public void setFolderFlags(int accountId, int messageId) throws RemoteException;
	public void moveMessage(int accountId, long messageId, int taskId) throws RemoteException;
	public int insertRecord(int accountId, long messageId, int size, boolean fullDownload, String contentType) throws RemoteException;
	public void setAccountParameters(int accountId, AccountParameters params) throws RemoteException;
	public void setActiveAccount(int accountId) throws RemoteException;
	public void selectAccount(int accountId) throws RemoteException;
	public int setEnabled(int accountId, int direction, boolean folder) throws RemoteException;
	public void setProperties(int accountId, Map folderSyncModes) throws RemoteException;
	public boolean hasPermission(int accountId, int direction, String type) throws RemoteException;
	public Intent createIntent(Bundle bundle) throws RemoteException;
	public void enable(int accountId) throws RemoteException;
	public void setDefaultName(String searchString) throws RemoteException;
	public void setIntValue(long contactId) throws RemoteException;
	public Uri insertEmail(Z7EmailData emailData) throws RemoteException;
	public void updateEmail(Uri uri, Z7EmailData emailData) throws RemoteException;
	public void saveAttachment(Uri uri, Z7AttachmentInfo attachment) throws RemoteException;
	public void setUriState(Uri uri, int status) throws RemoteException;
	public void deleteUri(Uri uri) throws RemoteException;
	public int countItems(Uri uri) throws RemoteException;
	public void setEmailFlag(Z7EmailId emailId, int action) throws RemoteException;
	public int relogin(int accountId, String password) throws RemoteException;
	public int reloginIgnoringCertificate(int accountId) throws RemoteException;
	public void setOption(int accountId, String password) throws RemoteException;
	public void setFolderName(int accountId, String newName, boolean flag) throws RemoteException;

	/** The two-argument form the account tasks call; the flag is false. */
	public default void setFolderName(int accountId, String newName) throws RemoteException {
		setFolderName(accountId, newName, false);
	}
	public int queryTotal(int accountId, int contentId, int totalUnsyncedItemCount) throws RemoteException;
	public void setEnabled(int accountId, boolean disconnectImmediately) throws RemoteException;
	public void disable(int accountId) throws RemoteException;
	public void clearSearchResults() throws RemoteException;
	public Uri createMeetingResponse(int accountId, long messageId, int meetingRequest, int taskId, String taskResult) throws RemoteException;
	public void setEmailTexts(Z7EmailId emailId, String key, String value) throws RemoteException;
	public void setIntValue(int accountId, UpdateFoldersCallback listener) throws RemoteException;

	// The forms in which the client library's calls name some of the methods above.

	/** getServiceState: setEnabled(accountId, contentId, isInternal). */
	public default int queryStatus(int accountId, int contentId, boolean isInternal) throws RemoteException {
		return setEnabled(accountId, contentId, isInternal);
	}

	/** Wipes the email data and refreshes the active accounts: sync(). */
	public default void flush() throws RemoteException {
		sync();
	}

	/** saveSearchResult: setIntValue(contactId). */
	public default void deleteMessage(long contactId) throws RemoteException {
		setIntValue(contactId);
	}

	/** updateFolders: setIntValue(accountId, listener). */
	public default void setPimItem(int accountId, UpdateFoldersCallback listener) throws RemoteException {
		setIntValue(accountId, listener);
	}
}
