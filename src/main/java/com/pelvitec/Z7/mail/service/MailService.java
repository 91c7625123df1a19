/*
 * Declares the mail operations of one account. Most of them run asynchronously and report through
 * a Callback or LifecycleCallback when they report at all; getFolder, getMessageActions and
 * isFolderValid return directly.
 */
package com.pelvitec.Z7.mail.service;

import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.LifecycleCallback;

import java.util.Map;

public interface MailService {
	
	/**
     * Returns an object that can be used to interact with a folder
     */
    MessageController getFolder(long messageId, int folderId);
    
    void clearFolders();
    
    void setUriState(Uri uri, int stateValue);

    void checkExists(Uri uri, Callback callback);

    void saveAttachment(Uri uri, AttachmentInfoBuilder info);

    void updateEmail(Uri uri, EmailDataHolder data);
    
    void loadCounts(Callback callback);
    
    void getAttachment(Callback callback, Bundle parameters);
    
    void insertEmail(EmailDataHolder data, Callback callback);
    
    /**
     * In MailServiceImpl, flag and mimeType become the mode and text of a createMeetingResponse
     * call, and the callback receives the returned Uri.
     */
    void createMessage(MessageController folder, int flag, String mimeType, Callback callback);
    
    void checkAccount(LifecycleCallback callback);
    
    void setProperties(Map parameters, LifecycleCallback callback);
    
    /**
     * MailServiceImpl answers false whenever the dispatcher is not ready.
     */
    boolean isFolderValid(String folderName);
    
    MessageActions getMessageActions(long messageId, int folderId);

    void refreshFolders();
    
    void updateFolders(LifecycleCallback callback);
    
    void syncFolders();
}
