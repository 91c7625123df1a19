package com.pelvitec.Z7.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.Z7.common.account.AccountParameters;
import com.pelvitec.Z7.common.pim.UpdateFoldersCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Engine side of IZ7Email for tests: records each call as its name followed by its arguments. */
public class RecordingEmailStub extends Z7EmailStub {
    public final List<List<Object>> calls = new ArrayList<>();
    public Uri uri;

    Object record(Object... call) {
        calls.add(Arrays.asList(call));
        return null;
    }

    public void updateTimestamp(int accountId, int contentId, int folderId, long id) { record("updateTimestamp", accountId, contentId, folderId, id); }
    public void deleteEmails(Z7EmailId[] ids) { record("deleteEmails", ids); }
    public void sync() { record("sync"); }
    public void setMessageFlags(int accountId, int sourceFolder, long id, int destinationFolder) { record("setMessageFlags", accountId, sourceFolder, id, destinationFolder); }
    public void setReadState(int accountId, int folderId, long id, boolean isRead) { record("setReadState", accountId, folderId, id, isRead); }
    public void setEmailsRead(Z7EmailId[] ids, boolean read) { record("setEmailsRead", ids, read); }
    public void updateFolder(int accountId, int folderId, long messageId, int action) { record("updateFolder", accountId, folderId, messageId, action); }
    public void removeItem(String searchString) { record("removeItem", searchString); }
    public void reset() { record("reset"); }
    public void updateField(int accountId, int messageId, int pos, String filename) { record("updateField", accountId, messageId, pos, filename); }
    public void queryFolderCount(int accountId, int messageId, int pos) { record("queryFolderCount", accountId, messageId, pos); }
    public void setFolderFlags(int accountId, int messageId) { record("setFolderFlags", accountId, messageId); }
    public void moveMessage(int accountId, long messageId, int taskId) { record("moveMessage", accountId, messageId, taskId); }
    public int insertRecord(int accountId, long messageId, int size, boolean fullDownload, String contentType) { record("insertRecord", accountId, messageId, size, fullDownload, contentType); return 0; }
    public void setAccountParameters(int accountId, AccountParameters params) { record("setAccountParameters", accountId, params); }
    public void setActiveAccount(int accountId) { record("setActiveAccount", accountId); }
    public void selectAccount(int accountId) { record("selectAccount", accountId); }
    public int setEnabled(int accountId, int direction, boolean folder) { record("setEnabled", accountId, direction, folder); return 0; }
    public void setProperties(int accountId, Map folderSyncModes) { record("setProperties", accountId, folderSyncModes); }
    public boolean hasPermission(int accountId, int direction, String type) { record("hasPermission", accountId, direction, type); return false; }
    public Intent createIntent(Bundle bundle) { record("createIntent", bundle); return null; }
    public void enable(int accountId) { record("enable", accountId); }
    public void setDefaultName(String searchString) { record("setDefaultName", searchString); }
    public void setIntValue(long contactId) { record("setIntValue", contactId); }
    public Uri insertEmail(Z7EmailData emailData) { record("insertEmail", emailData); return uri; }
    public void updateEmail(Uri uri, Z7EmailData emailData) { record("updateEmail", uri, emailData); }
    public void saveAttachment(Uri uri, Z7AttachmentInfo attachment) { record("saveAttachment", uri, attachment); }
    public void setUriState(Uri uri, int status) { record("setUriState", uri, status); }
    public void deleteUri(Uri uri) { record("deleteUri", uri); }
    public int countItems(Uri uri) { record("countItems", uri); return 0; }
    public void setEmailFlag(Z7EmailId emailId, int action) { record("setEmailFlag", emailId, action); }
    public int relogin(int accountId, String password) { record("relogin", accountId, password); return 0; }
    public int reloginIgnoringCertificate(int accountId) { record("reloginIgnoringCertificate", accountId); return 0; }
    public void setOption(int accountId, String password) { record("setOption", accountId, password); }
    public void setFolderName(int accountId, String newName, boolean flag) { record("setFolderName", accountId, newName, flag); }
    public int queryTotal(int accountId, int contentId, int totalUnsyncedItemCount) { record("queryTotal", accountId, contentId, totalUnsyncedItemCount); return 0; }
    public void setEnabled(int accountId, boolean disconnectImmediately) { record("setEnabled", accountId, disconnectImmediately); }
    public void disable(int accountId) { record("disable", accountId); }
    public void clearSearchResults() { record("clearSearchResults"); }
    public Uri createMeetingResponse(int accountId, long messageId, int meetingRequest, int taskId, String taskResult) { record("createMeetingResponse", accountId, messageId, meetingRequest, taskId, taskResult); return uri; }
    public void setEmailTexts(Z7EmailId emailId, String key, String value) { record("setEmailTexts", emailId, key, value); }
    public void setIntValue(int accountId, UpdateFoldersCallback listener) { record("setIntValue", accountId, listener); }
}
