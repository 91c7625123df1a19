/*
 * Actions on a single mail item: body download and its cancellation, attachments, read state,
 * moving, extras, deletion, and reading its folder and id.
 */
package com.pelvitec.Z7.api.pim;

import com.pelvitec.Z7.api.AsyncCallListener;

public interface PIMItem {

    void cancelDownloadBody();

    void delete();

    void downloadBody(String reason, AsyncCallListener<Boolean> emailSubscriber);

    void downloadComplete();

    void downloadContentAttachments();

    PIMAttachment getAttachment(int attachmentId);

    int getFolder();

    long getId();

    boolean isDownloadingBody();

    void markAsRead();

    void markAsUnread();

    void moveToFolder(int folderId);

    void setExtra(String key, String value);

    void updateAction(int forwardAction);

}
