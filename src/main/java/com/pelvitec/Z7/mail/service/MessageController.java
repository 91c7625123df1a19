package com.pelvitec.Z7.mail.service;

import com.pelvitec.Z7.account2.LifecycleCallback;

/**
 * Operations on one message of an account, as the email screens use them. FolderSession
 * implements it; MailService.getFolder hands one out.
 */
public interface MessageController {

    long getMessageId();

    int getFolderId();

    /**
     * The attachment at the given position, to download or cancel.
     */
    FolderMessages getAttachment(int position);

    /**
     * True while a body download is running.
     */
    boolean isBusy();

    void clearSync();

    void loadBody(String mimeType, LifecycleCallback cb);

    void cancelRequests();

    void moveToFolder(int folder);

    void markRead();

    void markUnread();

    void delete();

    void setSyncMode(int mode);

    void setProperty(String key, String value);
}
